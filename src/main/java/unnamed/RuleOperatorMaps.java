/*
 * Builds two lookup tables that turn constants of two measurement enums into small case numbers by
 * ordinal: the comparison constants map to 1 to 4 and the string-match constants to 1 to 6. Any
 * ordinal not listed stays 0. Each array is sized by its enum's values() count, so every ordinal
 * falls inside it.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzfo$zzd;
import com.google.android.gms.internal.measurement.zzfo$zzf;

public abstract class RuleOperatorMaps {
   public static final int[] $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzd$zzb = new int[zzfo$zzd.zzb.values().length];
   public static final int[] $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzf$zzb;

   static {
      // Each assignment sits in its own try. A constant that does not exist in the enum loaded at
      // run time throws NoSuchFieldError, which leaves its slot at 0 without stopping the rest of
      // the table or class initialization.
      try {
         $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzd$zzb[zzfo$zzd.zzb.LESS_THAN.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzd$zzb[zzfo$zzd.zzb.GREATER_THAN.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzd$zzb[zzfo$zzd.zzb.EQUAL.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzd$zzb[zzfo$zzd.zzb.BETWEEN.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      // The second table is created here rather than at its declaration, and it must be assigned
      // before its slots are filled. For example, if EXACT had ordinal 0, slot 0 would end as 5.
      $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzf$zzb = new int[zzfo$zzf.zzb.values().length];
      try {
         $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzf$zzb[zzfo$zzf.zzb.REGEXP.ordinal()] = 1;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzf$zzb[zzfo$zzf.zzb.BEGINS_WITH.ordinal()] = 2;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzf$zzb[zzfo$zzf.zzb.ENDS_WITH.ordinal()] = 3;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzf$zzb[zzfo$zzf.zzb.PARTIAL.ordinal()] = 4;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzf$zzb[zzfo$zzf.zzb.EXACT.ordinal()] = 5;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$google$android$gms$internal$measurement$zzfo$zzf$zzb[zzfo$zzf.zzb.IN_LIST.ordinal()] = 6;
      } catch (NoSuchFieldError e) {}
   }
}

package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jsoup.nodes.Element;
import org.jsoup.select.NodeFilter;

public final class AbortableNodeFilter implements NodeFilter {
    /**
     * The caller keeps the same AtomicBoolean, so it can set it from another thread while a
     * traversal is running.
     */
    public final AtomicBoolean stopFlag;
    
    public AbortableNodeFilter(AtomicBoolean stopFlag) {
        this.stopFlag = stopFlag;
    }
    
    @Override
    public final FilterResult a(org.jsoup.nodes.i node, int depth) {
        // Only the head callback consults the flag. The tail and per-node callbacks fall back to
        // NodeFilterDefaults.
        return Element.D0(this.stopFlag, node, depth);
    }
    
    @Override
    public FilterResult b(org.jsoup.nodes.i node, int depth) {
        return NodeFilterDefaults.filterResult(this, node, depth);
    }
    
    @Override
    public void c(org.jsoup.nodes.i node) {
        NodeFilterDefaults.handleNode(this, node);
    }
}

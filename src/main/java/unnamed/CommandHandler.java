/*
 * Base for command handlers. Subclasses put entries in supportedCommands and implement
 * executeCommand. rejectCommand never returns; it always throws, with the exception type showing
 * whether the name was known.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class CommandHandler {
    public final List supportedCommands = new ArrayList();

    public abstract CommandResult executeCommand(String name, CommandEnvironment environment, List args);

    // Known commands without an implementation fail differently from unknown ones.
    public final CommandResult rejectCommand(String name) {
        // supportedCommands is compared against CommandRegistry.lookup(name), not against the raw
        // name, so its entries must be in the form lookup returns.
        if (this.supportedCommands.contains(CommandRegistry.lookup(name))) {
            throw new UnsupportedOperationException("Command not implemented: " + name);
        }
        throw new IllegalArgumentException("Command not supported");
    }
}

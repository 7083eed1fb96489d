package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.NodeFilter;

public final class AbortableNodeFilter implements NodeFilter {
    /**
     * Set by head once it meets a non-blank text node; the caller reads it after the traversal.
     */
    public final AtomicBoolean textFound;
    
    public AbortableNodeFilter(AtomicBoolean textFound) {
        this.textFound = textFound;
    }
    
    @Override
    public final FilterResult head(Node node, int depth) {
        // Only head sets the flag. The tail and per-node callbacks fall back to
        // NodeFilterDefaults.
        return Element.lambda$hasText$1(this.textFound, node, depth);
    }
    
    @Override
    public FilterResult tail(Node node, int depth) {
        return NodeFilterDefaults.filterResult(this, node, depth);
    }
    
    @Override
    public void c(Node node) {
        NodeFilterDefaults.handleNode(this, node);
    }
}

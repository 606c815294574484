package TW2006.renderer;

// a node of a model, holding its faces and the texture they are drawn with
public final class RenderNode {
    /**
     * Nodes form a singly linked list through next; null ends it.
     */
    protected RenderNode                next       = null;  // next node in the list
    protected CpiImage                   texture    = null;  // texture used by the faces of this node
    protected int                       polyCount  = 0;     // current number of polygons in this node

    protected Face[]                    faces      = null;  // polygon array

    protected byte                      flags      = 0;     // flags for this node
}

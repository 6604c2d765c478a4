package ts.zac.derivatives;

/**
 * Holds the root label together with the node matrix that postfix2tree builds.
 */
class tree_structure
{
    public final String root;
    public final DynamicMatrix tree;

    tree_structure(String root, DynamicMatrix tree)
    {
        this.root = root;
        this.tree = tree;
    }
}

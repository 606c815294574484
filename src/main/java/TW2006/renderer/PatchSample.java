package TW2006.renderer;

/*----------------------------------------------------------------------------
*
*   Class name: PatchSample
*   Description: Sortable sample point on a patch (used for tree placement)
*
*----------------------------------------------------------------------------*/
final class PatchSample
implements Orderable
{
public int   key         =   0;                            /// sorting value
protected int   x           =   0;                            /// x position
protected int   y           =   0;                            /// y position
protected int   z           =   0;                            /// Z position
protected int   weight      =   0;
/**
 * Course fills center with a tree face's barycenter and shade with that face's tree-type value.
 */
protected Point3 center      =   new Point3 ();
protected byte  shade       =   0;

public PatchSample ()
{
}

//-----------------------------------------------------------------------------
/*
 * Comparison if the current sample has a smaller key than the given sample
 *
 * @param o
 * @return
 */
public final boolean lessThan (Orderable o)
{
	// o is cast to PatchSample, so any other Orderable throws ClassCastException. Equal keys
	// return false from both methods.
	if (this.key < ((PatchSample)o).key)
	{
		return true;
	}
	else
	{
		return false;
	}
}

/*
 * Comparison if the current sample has a greater key than the given sample
 *
 * @param o
 * @return
 */
public final boolean greaterThan (Orderable o)
{
	if (this.key > ((PatchSample)o).key)
	{
		return true;
	}
	else
	{
		return false;
	}
}

}

package TW2006.renderer;

/**
 * Interface for objects ordered by sorting algorithms
 */
public interface Orderable
{
	 /**
	  * These are strict comparisons; an implementation whose keys tie, like PatchSample, returns
	  * false from both.
	  */
	 boolean lessThan (Orderable o);

	boolean greaterThan (Orderable o);
}

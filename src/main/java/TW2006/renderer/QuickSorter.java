package TW2006.renderer;

public final class QuickSorter {
// sorts items[l..r] in place with a recursive quicksort
static public void sort(Orderable[] items, int l, int r) {
  int i = l;
  int j = r;

  Orderable cs=null, temp;  // pivot
  // A range of zero or one element is already sorted.
  if (r > l) {
    //pick the middle element as the pivot
    cs = items[(l + r) / 2];
    while(i <= j) {
      // The i < r and j > l bounds keep both scans inside items[l..r].
      while((i < r) && items[i].lessThan(cs)) {
        i++;
      }

      while((j > l) && items[j].greaterThan(cs)) {
        j--;
      }

      if(i <= j) {
        //swap
        temp = items[i];
        items[i] = items[j];
        items[j] = temp;
        
        i++;
        j--;
      }
    }// traverse the list
    if(l < j) {
      sort(items,l, j);
    }

    if(i < r) {
      sort(items,i,r);
    }
  }
} //end sort()
} // end QuickSorter

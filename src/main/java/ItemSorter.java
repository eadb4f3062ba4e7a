/**
 * Sorts Measurer arrays in place by recursive quicksort into ascending order, where a.measure(b) >
 * 0 puts a after b. The middle element is swapped to the end as the pivot and is moved back
 * between the two partitions before recursing.
 */
public final class ItemSorter {

	private ItemSorter() {
	}

	public static void sort(Measurer[] items) {
		quickSort(items, 0, items.length - 1);
	}

	public static void quickSort(Measurer[] arr, int from, int to) {
		int i = from, j = to;
		if (i >= j)
			return;

		if (i == j - 1) {
			if (arr[i].measure(arr[j]) > 0) {
				Measurer tmp = arr[i];
				arr[i] = arr[j];
				arr[j] = tmp;
			}
			return;
		}

		int m = (i + j) / 2;

		Measurer pivot = arr[m];
		arr[m] = arr[j];
		arr[j] = pivot;

		while (i < j) {
			while (arr[i].measure(pivot) <= 0 && i < j)
				i++;
			while (pivot.measure(arr[j]) <= 0 && i < j)
				j--;

			if (i < j) {
				Measurer tmp = arr[i];
				arr[i] = arr[j];
				arr[j] = tmp;
			}
		}
		arr[to] = arr[j];
		arr[j] = pivot;

		quickSort(arr, from, i - 1);
		quickSort(arr, j + 1, to);
	}
}

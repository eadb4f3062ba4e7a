public interface Measurer {

	/** Negative when this item sorts before the other, zero when they tie, positive after it. */
	int measure(Object other);
}

package com.calrito.lib.ui.grid;

/**
 * Maps {@link PuzzGridView.State} constants to switch case indices.
 */
public abstract class PuzzGridViewStateMap {
	
	/**
	 * The array is indexed by ordinal: LOADED 1, LOADING 2, ERROR 3. Every other slot stays 0.
	 */
	public static final int[] $SwitchMap$com$calrito$lib$ui$grid$PuzzGridView$State = new int[PuzzGridView.State.values().length];

	static {
		// A missing constant raises NoSuchFieldError, which is swallowed, so its slot stays 0.
		try {
			$SwitchMap$com$calrito$lib$ui$grid$PuzzGridView$State[PuzzGridView.State.LOADED.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$calrito$lib$ui$grid$PuzzGridView$State[PuzzGridView.State.LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$calrito$lib$ui$grid$PuzzGridView$State[PuzzGridView.State.ERROR.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}

package com.telletia.luccastoon;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On tablets, picks a column count whose column width on the RecyclerView is closest to the width
 * the preferred count would give on the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * preferredSpanCount must be at least 1, because it is used as a divisor.
	 */
	protected final int computeSpanCount(int preferredSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) {
			return preferredSpanCount;
		}
		else {
			// A width of 0 means the view has not been laid out yet, so the computation is retried
			// after layout. Each such call adds another listener.
			if (recyclerView.getWidth() == 0) {
				recyclerView.getViewTreeObserver()
						.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

				return preferredSpanCount;
			}
			else {
				Context context = recyclerView.getContext();

				// Se não estiver tratando-se de Layout para tablets, retorna o spanCount padrão
				if(!DisplayUtils.isTablet(context)) {
					return preferredSpanCount;
				}

				// Se não, vai ajustar o número de colunas visíveis de acordo com o tamanho da tela
				int recyclerViewWidth = recyclerView.getWidth();
				int minSpanCount = 1;
				int screenWidth = DisplayUtils.getScreenWidth(context);
				// Example: screen 1200 and preferred 3 give an ideal of 400. On a 1000-wide view,
				// 3 columns give 333 (diff 67) and 4 give 250 (diff 150). The diff has grown, so
				// the loop stops and keeps 3.
				int idealColWidth = screenWidth / preferredSpanCount;
				int calculatedSpanCount = preferredSpanCount, diff1 = Integer.MAX_VALUE /*valor grande*/,
						previousDiff = Integer.MAX_VALUE, diff2;

				// Iterar no range permitido de spanCounts possíveis para esta tela, buscando
				// qual deles se aproxima mais da largura ideal de coluna; para quando a diferença volta a crescer
				for(int i = 0; i < 9; i++)
				{
					// Candidates run from 1 to 9 columns, so a narrow view may get fewer than the
					// preferred count.
					int candidateSpanCount = minSpanCount + i;
					diff2 = Math.abs(recyclerViewWidth / candidateSpanCount - idealColWidth);
					if (diff2 < diff1)
					{
						calculatedSpanCount = candidateSpanCount;
						diff1 = diff2;
					}
					else if (diff2 > previousDiff)
					{
						break;
					}
					previousDiff = diff2;
				}

				return calculatedSpanCount;
			}
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);

		recyclerViewRef = new WeakReference<>(view);
		// The preference is the last applied count, since setSpanCount stores it, so each
		// recomputation starts from the previous result.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		// While detached, computeSpanCount returns the preference unchanged.
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);

		this.spanCount = spanCount;
	}

	@SuppressWarnings("deprecation")
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView view) {
			recyclerView = view;
		}

		@Override
		public final void onGlobalLayout() {
			// The listener is one-shot. removeGlobalOnLayoutListener is the name that exists
			// before API 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Assumes the RecyclerView still uses a GridLayoutManager when layout completes.
			GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();

			layoutManager.setSpanCount(computeSpanCount(spanCount));
		}
	}
}

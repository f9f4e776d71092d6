/*
 * Text view that shows long text cut short with a colored expand label and switches between that
 * and the full text on click. Every setText runs truncateText. For collapsed text longer than
 * maxLength, it saves the full text, builds the truncated copy and shows it. setState then
 * switches between those two saved copies. The state change listener gets the old and new state
 * before the switch, and ChangeListener gets the new one after. The view's own click listener
 * drives toggle, so outside click listeners are refused.
 */
package io.telladex.startup;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Objects;

public final class ReadMoreTextView extends androidx.appcompat.widget.AppCompatTextView {
	/**
	 * Colors the appended label with clickableColor.
	 */
	private final class LinkSpan extends ClickableSpan {
		@Override
		public void updateDrawState (TextPaint ds) {
			ds.setColor(clickableColor);
		}

		@Override
		public void onClick(View widget) {
			// Toggling is handled by the view's own click listener.
		}
	}
	public enum State {
		EXPANDED,
		COLLAPSED
	}

	public interface ChangeListener {
		void onStateChanged(State state);
	}

	private State state;
	private ChangeListener changeListener;
	private CharSequence fullText;
	private CharSequence truncatedText;
    /**
     * Called with the view, the old state and the new state, before the state field changes.
     */
    private kotlin.jvm.functions.Function3<? super ReadMoreTextView, ? super State, ? super State, kotlin.Unit> onStateChangeListener;
	private final LinkSpan clickSpan;
	private int clickableColor;
	private String readMoreText;
	private int maxLines;
	private int linkColor;
	/**
	 * Texts up to this length are shown whole.
	 */
	private int maxLength;

	public final ChangeListener getChangeListener() {
		return changeListener;
	}

	protected final kotlin.jvm.functions.Function3<ReadMoreTextView, State, State, kotlin.Unit> getOnStateChangeListener() {
		return (kotlin.jvm.functions.Function3<ReadMoreTextView, State, State, kotlin.Unit>) onStateChangeListener;
	}

	public final State getState() {
		return state;
	}

	/**
	 * Kotlin default-argument bridge: mask bit 2 replaces attrs with null and bit 4 replaces
	 * defStyleAttr with 0.
	 */
	public ReadMoreTextView(Context context,  AttributeSet attrs, int defStyleAttr, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
		this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
	}


	public ReadMoreTextView(Context context, AttributeSet attrs) {
		// Mask 4 means defStyleAttr is taken as 0.
		this(context, attrs,0, 4, null);
	}

	public ReadMoreTextView(Context context,AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		maxLines = 4;
		maxLength = 64;

		String readMore = context.getResources().getString(R.string.more_text);
		readMoreText = readMore;

		linkColor = androidx.core.content.ContextCompat.getColor(context, R.color.DarkGray);
		state = State.COLLAPSED;
		fullText = "";
		truncatedText = "";

		// Runs after the defaults above, so values set in XML override them.
		readAttributes(context, attrs, defStyleAttr);
		// Must go through super.setOnClickListener, since this class's override always throws.
		setupClickToggle();

		clickSpan = new LinkSpan();
		// Copied after readAttributes so an XML link color is used; setColorClickableText can
		// change it later.
		clickableColor = linkColor;
		// Text from the layout was set by the parent constructor before these fields; it is cut now.
		truncateText();
	}

	public final void collapse() {
		// An empty truncatedText means no truncation took place, so a short text never collapses;
		// expand likewise needs a saved fullText.
		if (!isCollapsed() && truncatedText.length() != 0) {
			setState(State.COLLAPSED);
		}
	}

	public final void expand() {
		if(!isExpanded() && fullText.length() != 0) {
			setState(State.EXPANDED);
		}
	}

	public final boolean isCollapsed() {
		return state == State.COLLAPSED;
	}

	public final boolean isExpanded() {
		return state == State.EXPANDED;
	}

	/**
	 * The wrapper lambda is invoked at once, so the listener is set synchronously and nothing is
	 * queued.
	 */
	public final void postStateChangeListener(kotlin.jvm.functions.Function3<? super ReadMoreTextView, ? super State, ? super State, kotlin.Unit> stateChangeListener) {
		final kotlin.jvm.functions.Function3<? super ReadMoreTextView, ? super State, ? super State, kotlin.Unit> listener= stateChangeListener;

		final class ListenerSetter extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
			ListenerSetter() {
				super(0);
			}

			public final void apply() {
				setOnStateChangeListener(listener);
			}

			@Override
			public kotlin.Unit invoke() {
				apply();
				return kotlin.Unit.INSTANCE;
			}
		}

		new ListenerSetter().invoke();
	}

	public final void setTextAndCollapse(CharSequence text, TextView.BufferType bufferType) {
		// Clearing the saved copies and forcing COLLAPSED first makes truncateText run on the new
		// text, because it skips while expanded. setState also notifies both listeners and shows
		// the empty truncatedText for a moment.
		fullText = "";
		truncatedText = "";
		setState(State.COLLAPSED);
		setText(text, bufferType);
	}

	public final void toggle() {
		switch(state) {
			case COLLAPSED:
				expand();
				break;
			case EXPANDED:
				collapse();
				break;
		}
	}

	public final void setChangeListener(ChangeListener listener) {
		this.changeListener = listener;
	}

	public final void setColorClickableText(int color) {
		this.clickableColor = color;
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Clicks are reserved for toggling.
		throw new UnsupportedOperationException("You can not use OnClickListener in ReadMoreTextView");
	}

	protected final void setOnStateChangeListener(kotlin.jvm.functions.Function3<? super ReadMoreTextView, ? super State, ? super State, kotlin.Unit> listener) {
		this.onStateChangeListener = listener;
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		// Runs after the text is stored, since truncateText reads it back through getText.
		this.truncateText();
	}

	private final CharSequence applyClickSpan(SpannableStringBuilder builder, CharSequence suffix) {
		// The span covers only the appended suffix.
		builder.setSpan(clickSpan, builder.length() - suffix.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	private final boolean shouldSkipTruncate() {
		// Skips while the constructor has not finished, when the view is invisible, the text fits in
		// maxLength, the view is expanded, or the text is already the truncated version.
		return clickSpan == null || getVisibility() == View.INVISIBLE || getText().length() <= maxLength || isExpanded() || getText() == null || Objects.equals(getText(), this.truncatedText);
	}

	private final void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray tArray = context.obtainStyledAttributes(attrs, ReadMoreAttrs.attrs, defStyleAttr, 0);
		// Indices are positions in ReadMoreAttrs.attrs: 0 link color, 1 line count, 2 expand text;
		// each falls back to the current value when unset.
		maxLines = tArray.getInt(1, maxLines);
		String expandText = tArray.getString(2);
		readMoreText = expandText == null ? readMoreText : expandText;
		linkColor = tArray.getColor(0, linkColor);
		// A TypedArray must be recycled after use.
		tArray.recycle();
	}

	private final void setupClickToggle() {
		super.setOnClickListener(new OnClickListener() {
			public final void onClick(View it) {
				ReadMoreTextView.this.toggle();
			}
		});
	}

	private final void truncateText() {
		if (shouldSkipTruncate())
			return;

		CharSequence text = getText();
		fullText = text;
		// Example: with maxLength 64, a 100-character text becomes its first 63 characters
		// followed by readMoreText.
		int length = maxLength - 1;

		SpannableStringBuilder builder = (new SpannableStringBuilder(getText(), 0, length)).append(readMoreText);

		this.applyClickSpan(builder, readMoreText);
		truncatedText = builder;

		// This re-enters truncateText, which stops because the text now equals truncatedText.
		setText(builder);
	}

	private final void setState(State state) {

        // The listener is read before the state field is written, so it receives the previous
        // state as its second argument.
        kotlin.jvm.functions.Function3<? super ReadMoreTextView, ? super State, ? super State, kotlin.Unit> listener = onStateChangeListener;
		if(listener != null) {
			listener.invoke(this, this.state, state);
		}

		// The state must be stored before setText: truncateText skips expanded views, and fullText
		// would otherwise be cut again.
		this.state = state;
		CharSequence newText;
		switch(state) {
			case COLLAPSED:
				newText = truncatedText;
				break;
			case EXPANDED:
				newText = fullText;
				break;
			default:
				throw new kotlin.NoWhenBranchMatchedException();
		}

		setText(newText);
		ChangeListener changeListener = this.changeListener;
		if (changeListener != null) {
			changeListener.onStateChanged(state);
		}

	}

	public View findCachedView(int id) {
		if (viewCache == null)
			viewCache = new HashMap<Integer, View>();

		// A null lookup is stored but looked up again next time, so only found views are reused.
		View v = (View) viewCache.get(id);
		if (v == null) {
			v= findViewById(id);
			viewCache.put(id, v);
		}

		return v;
	}

	/**
	 * Created on the first findCachedView call.
	 */
	private HashMap viewCache;
}

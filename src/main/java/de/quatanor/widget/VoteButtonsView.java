package de.quatanor.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import de.quatanor.R;

import backgrounds.VoteButtonBackgrounds;

/**
 * Widget providing comment, positive and negative vote buttons.
 */
public class VoteButtonsView extends LinearLayout {
  public String comments;
  public String dislikes;
  public String likes;
  public boolean hasComments;
  public boolean reverseOrder;
  /**
   * -1 means no layout has been built yet, 1 means normal order and 2 means reversed order.
   */
  public int layoutState = -1;
  public final Button commentsButton;
  public final Button dislikesButton;
  public final Button likesButton;
  public OnVoteListener negativeVoteListener;
  public OnVoteListener positiveVoteListener;

  public interface OnVoteListener {

    /**
     * Called when a click event on a vote button occurs
     *
     * @param v The VoteButtonsView.
     */
    void onVote(VoteButtonsView v);
  }

  public VoteButtonsView(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs,
        R.styleable.VoteButtonsView);
    // The comments flag defaults to true when the attribute is absent.
    hasComments = a.getBoolean(R.styleable.VoteButtonsView_hasComments, true);
    a.recycle();

    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
    setFocusable(false);

    final LayoutInflater li = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    li.inflate(R.layout.vote_buttons, this, true);

    // This relies on R.layout.vote_buttons inflating comments, dislikes and likes in that order.
    // The same Button instances are removed and re-added by updateButtonLayout.
    commentsButton = (Button) getChildAt(0);
    dislikesButton = (Button) getChildAt(1);
    likesButton = (Button) getChildAt(2);

    // The comments button gets no click listener here.
    dislikesButton.setOnClickListener(this::onDislikeClicked);
    likesButton.setOnClickListener(this::onLikeClicked);

    // layoutState is still -1 here, so this always builds the first layout.
    refreshView();
  }

  private void onDislikeClicked(final View view) {
    if (null != negativeVoteListener)
      negativeVoteListener.onVote(VoteButtonsView.this);

    // The listener runs before the bounce starts.
    animateButton(view, false);
  }

  private void onLikeClicked(final View view) {
    if (null != positiveVoteListener)
      positiveVoteListener.onVote(VoteButtonsView.this);

    animateButton(view, true);
  }

  public final void animateButton(final View view, final boolean positive) {
    // A like moves up and a dislike moves down by 35% of the button height; for example, a height
    // of 100 gives -35 or +35 px.
    final float translationY = 0.35f * view.getHeight() * (positive?-1:1);
    final PropertyValuesHolder translateHolder =
        PropertyValuesHolder.ofFloat("translationY", 0, translationY, 0);
    final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
        view, translateHolder);
    animator.setDuration(700);
    animator.setInterpolator(new BounceInterpolator());
    animator.start();
  }

  /**
   * @return true if this VoteButtonsView is currently in 'reverse order' mode,
   *         i.e. positive and negative votes are swapped.
   */
  public boolean isReverseOrder() {
    return reverseOrder;
  }

  public final void refreshView() {
    invalidate();
    requestLayout();
    updateButtonTexts();
    updateButtonStates();
    updateButtonLayout();
  }

  /**
   * @return The text that is shown on the comments button.
   */
  public String getComments() {
    return comments;
  }

  /**
   * @return The text that is shown on the negative vote button.
   */
  public String getDislikes() {
    return dislikes;
  }

  /**
   * @return The text that is shown on the positive vote button.
   */
  public String getLikes() {
    return likes;
  }

  /**
   * @return The listener invoked when the negative vote button is clicked.
   */
  public OnVoteListener getNegativeVoteListener() {
    return negativeVoteListener;
  }

  /**
   * @return The listener invoked when the positive vote button is clicked.
   */
  public OnVoteListener getPositiveVoteListener() {
    return positiveVoteListener;
  }

  public final void updateButtonTexts() {
    commentsButton.setText(comments);
    dislikesButton.setText(dislikes);
    likesButton.setText(likes);

    // A null text shows as empty on the button, but the content description reads "0".
    commentsButton.setContentDescription(getContext().getString(
        R.string.vote_buttons_comments_content_description,
        null != comments ? comments : "0"));
    dislikesButton.setContentDescription(getContext().getString(
        R.string.vote_buttons_negative_votes_content_description,
        null != dislikes ? dislikes : "0"));
    likesButton.setContentDescription(getContext().getString(
        R.string.vote_buttons_positive_votes_content_description,
        null != likes ? likes : "0"));
  }

  /**
   * Only the vote buttons follow the enabled state, dimmed to half alpha when disabled; the
   * comments button is left as is.
   */
  public final void updateButtonStates() {
    likesButton.setEnabled(isEnabled());
    dislikesButton.setEnabled(isEnabled());
    likesButton.setAlpha(isEnabled() ? 1f : .5f);
    dislikesButton.setAlpha(isEnabled() ? 1f : .5f);
  }

  @SuppressWarnings("deprecation")
  public final void updateButtonLayout() {
    // do nothing if the current layout is already the correct one
    if ((reverseOrder && layoutState == 2) ||
        (!reverseOrder && layoutState == 1)) return;

    removeAllViews();
    if (reverseOrder) {
      setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
      likesButton.setBackground(VoteButtonBackgrounds.likesBackgroundReversed(getContext()));
      // Both pivots sit on the edge where the two vote buttons touch. Before the first layout the
      // sizes are 0, so these pivots end up at 0.
      likesButton.setPivotX(likesButton.getWidth());
      likesButton.setPivotY(likesButton.getHeight() / 2f);
      dislikesButton.setPivotX(0);
      dislikesButton.setPivotY(dislikesButton.getHeight() / 2f);

      if (hasComments) {
        commentsButton.setBackground(VoteButtonBackgrounds.commentsBackgroundReversed(getContext()));
        // With comments shown, dislikes sits between the other two buttons and gets a plain color;
        // without them it is an outer button with its own background.
        dislikesButton.setBackgroundColor(getResources().getColor(R.color.red_500));
      } else {
        dislikesButton.setBackground(VoteButtonBackgrounds.dislikesBackgroundReversed(getContext()));
      }

      // Reversed order places likes first, so the children run likes, dislikes, then comments.
      addView(likesButton);
      addView(dislikesButton);
      if (hasComments) addView(commentsButton);
      layoutState = 2;
    } else {
      setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
      likesButton.setBackground(VoteButtonBackgrounds.likesBackground(getContext()));
      likesButton.setPivotX(0f);
      likesButton.setPivotY(likesButton.getHeight() / 2f);
      dislikesButton.setPivotX(dislikesButton.getWidth());
      dislikesButton.setPivotY(dislikesButton.getHeight() / 2f);

      if (hasComments) {
        commentsButton.setBackground(VoteButtonBackgrounds.commentsBackground(getContext()));
        dislikesButton.setBackgroundColor(getResources().getColor(R.color.red_500));
      } else {
        dislikesButton.setBackground(VoteButtonBackgrounds.dislikesBackground(getContext()));
      }

      // Normal order runs comments, dislikes, likes, and the whole row is aligned to the end.
      if (hasComments) addView(commentsButton);
      addView(dislikesButton);
      addView(likesButton);
      layoutState = 1;
    }
  }

  /**
   * Sets the text that is displayed on the comments button.
   *
   * @param comments The text that is displayed on the comments button.
   */
  public void setComments(final String comments) {
    this.comments = comments;
    updateButtonTexts();
  }

  /**
   * Sets the text that is displayed on the negative vote button.
   *
   * @param dislikes The text that is displayed on the negative vote button.
   */
  public void setDislikes(final String dislikes) {
    this.dislikes = dislikes;
    updateButtonTexts();
  }

  @Override
  public void setEnabled(final boolean enabled) {
    // This keeps the vote buttons in step with the container's enabled state.
    super.setEnabled(enabled);
    updateButtonStates();
  }

  /**
   * Sets whether the comments button is shown.
   *
   * @param hasComments True if the comments button is shown.
   */
  public void setHasComments(final boolean hasComments) {
    this.hasComments = hasComments;
    // force a rebuild, the order alone does not reflect the comments button
    layoutState = -1;
    updateButtonLayout();
  }

  /**
   * Sets the text that is displayed on the positive vote button.
   *
   * @param likes The text that is displayed on the positive vote button.
   */
  public void setLikes(final String likes) {
    this.likes = likes;
    updateButtonTexts();
  }

  /**
   * Sets the listener to be called when a click event occurs on the negative
   * vote button.
   *
   * @param listener The listener to be called.
   */
  public void setNegativeVoteListener(final OnVoteListener listener) {
    this.negativeVoteListener = listener;
  }

  /**
   * Sets the listener to be called when a click event occurs on the positive
   * vote button.
   *
   * @param listener The listener to be called.
   */
  public void setPositiveVoteListener(final OnVoteListener listener) {
    this.positiveVoteListener = listener;
  }

  /**
   * Controls whether positive and negative votes are swapped.
   *
   * @param reverse If this is set to true, the "positive votes" button will be
   *                displayed to the left of the "negative votes button" and
   *                vice versa.
   */
  public void setReverseOrder(final boolean reverse) {
    this.reverseOrder = reverse;
    updateButtonLayout();
  }
}

/*
 * Feeds one RecyclerView with mixed rows whose integer type picks the holder: contact cards,
 * personal and global ranking rows, a back-to-all button, section headers, an activity-aware
 * spacer, a sponsored action message and a history chart. onCreateViewHolder maps each type to a
 * holder and onBindViewHolder fills it from the CuddleItem at that position. Card and back-button
 * clicks call the API on a new thread, then post list changes through the shared handler so the
 * items list and its notifications change on the handler's thread. The items list is shared with
 * its creator and edited in place, and each edit is followed by the matching notify call.
 */
package app.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.api.ApiClient;
import app.core.ActivityAwareViewHolder;
import app.core.Base64Utils;
import app.core.ResourceHelper;
import app.image.ImageUtils;
import app.model2.CuddleHistory;
import app.sponsoring.ActionMessageViewHolder;
import app.sponsoring.PagerActionMessage;
import de.quatanor.MainActivity;
import de.quatanor.R;
import profile.ProfileFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONObject;

/**
 * Row types are 1 card, 2 personal stats, 3 global stats, 4 back button, 5 header, 6 spacer, 7
 * action message and 8 quantity chart, as mapped in onCreateViewHolder.
 */
public class CuddleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public Activity activity;
	/**
	 * Held by reference rather than copied, so changes made here are seen by whoever passed the
	 * list in, and outside changes need a notify call here.
	 */
	public ArrayList<CuddleItem> items;
	/**
	 * When false, personal stats rows get no click listener and their rank chart cannot be opened.
	 */
	public boolean expandable;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that runs the constructor; the
	 * worker threads below post UI and list changes to it.
	 */
	public Handler handler;

	public CuddleAdapter(Activity c, ArrayList<CuddleItem> items, boolean expandable)
	{
		this.activity = c;
		this.items = items;
		this.expandable = expandable;
		
		handler = new Handler();
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		return items.get(position).type;
	}

	/**
	 * The new item goes at the end, so its position is the size after the add.
	 */
	public void addItem(CuddleItem i)
	{
		items.add(i);
		notifyItemInserted(items.size() - 1);
	}

	/**
	 * The insert range starts at the old size, e.g. 3 items plus 2 added notifies positions 3 and
	 * 4.
	 */
	public void addItems(Collection<CuddleItem> is)
	{
		int lastSize = items.size();
		items.addAll(is);
		notifyItemRangeInserted(lastSize, is.size());
	}

	/**
	 * Back-to-all rows (type 4) are dropped only once no card rows (type 1) remain; otherwise the
	 * list is left as it is.
	 */
	public final void removeBackButtons()
	{
		if(!hasItemOfType(1))
		{
			for(int i=0;i<items.size();i++)
			{
				if(items.get(i).type == 4) removeItem(i);
			}
		}
	}
	
	// Keeps only the items from index "amount" on
	public final void removeItemsRange(int from, int amount)
	{
		try
		{
			// Drops the first "amount" entries from the list in place, so it stays the list the
			// fragment shares; "from" only goes into the notification. If amount exceeds the size,
			// subList throws, and the catch leaves the list and adapter unchanged.
			items.subList(0, amount).clear();
			notifyItemRangeRemoved(from, amount);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The size is read before clear() because the removal notification needs the old count.
	 */
	public void clearItems()
	{
		int lastSize = items.size();
		items.clear();
		notifyItemRangeRemoved(0, lastSize);
	}

	/**
	 * Only type 7 items carry the message fields; any other type gets an empty message.
	 */
	public final PagerActionMessage createActionMessage(CuddleItem c)
	{
		if(c.type == 7)
		{
			return new PagerActionMessage(c.messageTitle, c.messageText, c.messageButton, c.messageIcon, c.messageAction);
		}
		
		return new PagerActionMessage();
	}
	
	public final Activity getActivity()
	{
		return activity;
	}
	
	/**
	 * Each holder class pulls the fields it needs from the item; the back button and spacer
	 * holders ignore the item and take only a listener or the activity.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		if(holder instanceof CardHolder) ((CardHolder) holder).bind(items.get(position));
		else if(holder instanceof PersonalStatsHolder) ((PersonalStatsHolder) holder).bindItem(items.get(position));
		else if(holder instanceof GlobalStatsHolder) ((GlobalStatsHolder) holder).bindItem(items.get(position));
		else if(holder instanceof BackButtonHolder) ((BackButtonHolder) holder).bindClickListener();
		else if(holder instanceof HeaderHolder) ((HeaderHolder) holder).bindTitle(items.get(position));
		else if(holder instanceof ActivityAwareViewHolder) ((ActivityAwareViewHolder) holder).onActivityAttached(getActivity());
		else if(holder instanceof ActionMessageViewHolder) ((ActionMessageViewHolder) holder).bind(createActionMessage(items.get(position)));
		else if(holder instanceof QuantityHolder) ((QuantityHolder) holder).bindItem(items.get(position));
	}

	/**
	 * Card, stats, button, header and message rows inflate into parent with attachToRoot false, as
	 * RecyclerView adds the view itself; type 6 uses a bare Space.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
	{
		switch(type)
		{
			case 1:
				return new CardHolder(LayoutInflater.from(getActivity()).inflate(R.layout.cuddle_card, parent, false));
			case 2:
				return new PersonalStatsHolder(LayoutInflater.from(getActivity()).inflate(R.layout.cuddle_stats_personal, parent, false));
			case 3:
				return new GlobalStatsHolder(LayoutInflater.from(getActivity()).inflate(R.layout.cuddle_stats_global, parent, false));
			case 4:
				return new BackButtonHolder(LayoutInflater.from(getActivity()).inflate(R.layout.cuddle_back_all, parent, false));
			case 5:
				return new HeaderHolder(LayoutInflater.from(getActivity()).inflate(R.layout.default_section_header, parent, false));
			case 6:
				return new ActivityAwareViewHolder(new Space(getActivity()));
			case 7:
				return new ActionMessageViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.pager_action_message, parent, false));
			case 8:
				return new QuantityHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cuddle_stats_quantity, parent, false));
		}
		
		return null;
	}
	
	/**
	 * Linear scan that stops at the first item of the given type.
	 */
	public final boolean hasItemOfType(int type)
	{
		if(items.size() == 0) return false;
		
		for(CuddleItem i : items)
		{
			if(i.type == type) return true;
		}
		
		return false;
	}

	/**
	 * Positions outside 0..size-1, including the -1 a holder reports once it is detached, return
	 * without touching the list, so a late posted removal does nothing.
	 */
	public void removeItem(int position)
	{
		try
		{
			if(position >= items.size() || position < 0) return;
			items.remove(position);
			notifyItemRemoved(position);
			onItemRemoved(position);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Called after an item has been removed
	public final void onItemRemoved(int position)
	{}

	/**
	 * Card row for one user: tapping the row sends a cuddle back, the button marks it seen, and
	 * the avatar opens the profile or, on long press, the full image.
	 */
	public class CardHolder extends RecyclerView.ViewHolder
	{
		public View itemView;
		public ImageView avatarView;
		public TextView titleView, infoView;
		public ImageButton seenButton;
		public CuddleItem item;

		public CardHolder(View itemView)
		{
			super(itemView);
			this.itemView = itemView;
			avatarView = (ImageView) itemView.findViewById(R.id.cc_user_image);
			titleView = (TextView) itemView.findViewById(R.id.cc_title);
			infoView = (TextView) itemView.findViewById(R.id.cc_info);
			seenButton = (ImageButton) itemView.findViewById(R.id.cc_cuddle_seen);
		}

		/**
		 * The avatar is first set to a drawable built from the name, so a recycled view never
		 * shows the previous user's picture while the real image loads.
		 */
		public void bind(CuddleItem item)
		{
			this.item = item;
			titleView.setText(item.name);
			titleView.setTextColor(ApiClient.getStateColor(item.state));
			infoView.setText(item.info);
			avatarView.setImageDrawable(ImageUtils.createAvatarDrawable(item.name));
			// The long-click listener is set only for items with an image and cleared otherwise,
			// so a recycled view does not keep one from an earlier item.
			if(item.hasImage)
			{
				ImageUtils.loadImageWithSize(avatarView.getContext(), item.imageUrl, item.name, item.state, avatarView);
				avatarView.setOnLongClickListener(this::onAvatarLongClick);
			}
			else avatarView.setOnLongClickListener(null);
			avatarView.setOnClickListener((v) -> openUser(item, v));
			seenButton.setOnClickListener(this::confirmSeen);
			itemView.setOnClickListener(this::cuddleBack);
		}

		/**
		 * Returns true so the long press is consumed and no click follows it.
		 */
		private boolean onAvatarLongClick(View v)
		{
			ImageUtils.openFullscreenWithDataWarning(getActivity(), item.imageUrl);
			return true;
		}
		
		/**
		 * The fragment tag is "U" plus the user id, e.g. "U42"; the profile is built from the item
		 * stored at bind time.
		 */
		private void openUser(CuddleItem item, View v)
		{
			((MainActivity) getActivity()).replaceFragment(ProfileFragment.newInstanceById(this.item.userId), "U" + item.userId);
		}
		
		/**
		 * Nothing is sent unless the user picks the positive button; cancel or a dismissal just
		 * closes the dialog.
		 */
		private void confirmSeen(View v)
		{
			new MaterialDialog.Builder(getActivity())
				.title(R.string.code_cuddle_seen_confirmation_title)
				.content(R.string.code_cuddle_seen_confirmation_message)
				.positiveText(R.string.code_ok)
				.negativeText(R.string.code_cancel)
				.onPositive(this::markAsSeen)
				.cancelable(true)
				.show();
		}
		
		/**
		 * The API call blocks, so it runs on a new thread; the bounce animation and the row
		 * removal are posted to the handler.
		 */
		private void markAsSeen(MaterialDialog d, DialogAction which)
		{
			Thread cuddleBackThread = new Thread()
			{
				// getAdapterPosition is read when the runnable runs, not when the request started,
				// so it reflects any shifts from other removals in between.
				private void removeItemAndRefresh()
				{
					getOuter().removeItem(getAdapterPosition());
					removeBackButtons();
				}
				
				private void animateSeenButton()
				{
					YoYo.with(Techniques.Bounce).playOn(seenButton);	
				}
				
				@Override
				public void run()
				{
					handler.post(this::animateSeenButton);
					
					try
					{
						// "0" only marks as seen; cuddleBack sends "1" for the same user.
						String cuddleBackResult = ((MainActivity) getActivity()).getApi().cuddleBack(item.userId, "0");
						JSONObject o = new JSONObject(cuddleBackResult);
						if(!o.optBoolean("check", false))
						{
							// A failed response shows the server's Base64-decoded error_message,
							// or a generic error tagged "#R"; the "#C" tag below marks an
							// exception while calling or parsing.
							if(o.optString("error_message", null) != null) ((MainActivity) getActivity()).showSnackbarLevel(Base64Utils.decodeBase64(o.getString("error_message")), 3);
							else
							{
								((MainActivity) getActivity()).showSnackbarLevel(getActivity().getString(R.string.code_cuddle_cuddle_error) + " #R", 3);
							}
						}
						else
						{
							// Only a response with check true removes the row and refreshes the
							// navigation counters.
							handler.post(this::removeItemAndRefresh);
							((MainActivity) getActivity()).refreshNavCounters();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						((MainActivity) getActivity()).showSnackbarLevel(getActivity().getString(R.string.code_cuddle_cuddle_error) + " #C", 3);
					}
				}
			};
			cuddleBackThread.start();
		}
		
		/**
		 * Same request and response handling as markAsSeen, but it sends "1" and plays a pulse on
		 * the whole card instead of a bounce on the button.
		 */
		private void cuddleBack(View v)
		{
			YoYo.with(Techniques.Pulse).playOn(itemView);
			Thread cuddleBackThread = new Thread()
			{
				private void removeItemAndRefresh()
				{
					getOuter().removeItem(getAdapterPosition());
					removeBackButtons();
				}
				
				@Override
				public void run()
				{
					try
					{
						String cuddleBackResult = ((MainActivity) getActivity()).getApi().cuddleBack(item.userId, "1");
						JSONObject o = new JSONObject(cuddleBackResult);
						if(!o.optBoolean("check", false))
						{
							if(o.optString("error_message", null) != null) ((MainActivity) getActivity()).showSnackbarLevel(Base64Utils.decodeBase64(o.getString("error_message")), 3);
							else
							{
								((MainActivity) getActivity()).showSnackbarLevel(getActivity().getString(R.string.code_cuddle_cuddle_error) + " #R", 3);
							}
						}
						else
						{
							handler.post(this::removeItemAndRefresh);
							((MainActivity) getActivity()).refreshNavCounters();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						((MainActivity) getActivity()).showSnackbarLevel(getActivity().getString(R.string.code_cuddle_cuddle_error) + " #C", 3);
					}
				}
			};
			cuddleBackThread.start();
		}

		final CuddleAdapter getOuter()
		{
			return CuddleAdapter.this;
		}
	}

	/**
	 * Ranking row for one user with latest and total counts; when the adapter is expandable, a tap
	 * shows how the total divides by each rank factor.
	 */
	public class PersonalStatsHolder extends RecyclerView.ViewHolder
	{
		public View itemView;
		public TextView rankView, valuesView, ranksView;
		public TextView latestValueView, totalValueView;
		public Button userButton;
		public LinearLayout chartContainer;
		public CuddleItem item;

		public PersonalStatsHolder(View itemView)
		{
			super(itemView);

			rankView = (TextView) itemView.findViewById(R.id.csp_rank);
			userButton = (Button) itemView.findViewById(R.id.csp_user);
			latestValueView = (TextView) itemView.findViewById(R.id.csp_latest_value);
			totalValueView = (TextView) itemView.findViewById(R.id.csp_total_value);
			this.itemView = itemView;
			chartContainer = (LinearLayout) itemView.findViewById(R.id.csp_chart_container);
			ranksView = (TextView) itemView.findViewById(R.id.csp_ranks);
			valuesView = (TextView) itemView.findViewById(R.id.csp_values);
		}

		/**
		 * The chart is hidden on every bind so a recycled view always starts collapsed.
		 */
		public void bindItem(CuddleItem item)
		{
			this.item = item;
			chartContainer.setVisibility(View.GONE);
			rankView.setText(item.rank);
			userButton.setText(item.statsName);
			userButton.setContentDescription(item.statsName);
			userButton.setBackgroundColor(ApiClient.getStateColor(item.statsState));
			latestValueView.setText(item.latestCount);
			totalValueView.setText(item.totalCount);
			userButton.setEnabled(item.statsEnabled);
			userButton.setOnClickListener((v) -> openUser(item, v));
			// Rows alternate between the theme's bg_color at even positions and bg_secondary at
			// odd ones; the color goes on the grandparent of the total value view.
			if(getAdapterPosition() % 2 == 0)
			{
				TypedValue color = new TypedValue();
				getActivity().getTheme().resolveAttribute(R.attr.bg_color, color, true);
				((LinearLayout) totalValueView.getParent().getParent()).setBackgroundColor(color.data);
			}
			else
			{
				TypedValue color = new TypedValue();
				getActivity().getTheme().resolveAttribute(R.attr.bg_secondary, color, true);
				((LinearLayout) totalValueView.getParent().getParent()).setBackgroundColor(color.data);
			}
			
			// A null listener on non-expandable adapters also removes one left from an earlier
			// bind.
			View.OnClickListener listener = null;
			
			if(CuddleAdapter.this.expandable) listener = this::toggleChart;
			
			itemView.setOnClickListener(listener);
		}

		private void openUser(CuddleItem item, View v)
		{
			((MainActivity) getActivity()).replaceFragment(ProfileFragment.newInstanceById(item.statsUserId), "U" + item.statsUserId);
		}

		/**
		 * Opens the rank table when the container is GONE and closes it otherwise.
		 */
		private void toggleChart(View v)
		{
			if(chartContainer.getVisibility() == View.GONE)
			{
				try
				{
					String[] ranks = getActivity().getResources().getStringArray(R.array.cuddle_ranks);
					int[] values = getActivity().getResources().getIntArray(R.array.cuddle_factors);

					StringBuilder rankBuffer = new StringBuilder();
					StringBuilder valuesBuffer = new StringBuilder();

					// totalCount is a string; if it is not an integer the NumberFormatException is
					// caught and the chart stays hidden.
					int cuddles = Integer.valueOf(item.totalCount);

					for(int i = 0; i < ranks.length; i++)
					{
						rankBuffer.append(ranks[i]);
						rankBuffer.append("\n");
						// Integer division per rank, e.g. a total of 250 with a factor of 100
						// shows 2; ranks and factors are matched by index.
						valuesBuffer.append(cuddles / values[i]);
						valuesBuffer.append("\n");
					}

					ranksView.setText(rankBuffer.toString());
					valuesView.setText(valuesBuffer.toString());
					chartContainer.setVisibility(View.VISIBLE);

					YoYo.with(Techniques.ZoomInDown).playOn(chartContainer);
				}
				catch (Resources.NotFoundException e)
				{
					e.printStackTrace();
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// The container is set to GONE only when the zoom-out ends, so it stays visible
				// while the animation plays.
				YoYo.with(Techniques.ZoomOutUp).withListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animator)
					{}

					@Override
					public void onAnimationEnd(Animator animator)
					{
						chartContainer.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animator)
					{}

					@Override
					public void onAnimationRepeat(Animator animator)
					{}
				}).playOn(chartContainer);
			}
		}
	}

	/**
	 * One button that sends the request to answer all pending cards at once.
	 */
	public class BackButtonHolder extends RecyclerView.ViewHolder
	{
		public Button backButton;

		public BackButtonHolder(View itemView)
		{
			super(itemView);
			backButton = (Button) itemView.findViewById(R.id.cba_cuddle_back);
		}

		public void bindClickListener()
		{
			backButton.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View view)
					{
						YoYo.with(Techniques.Bounce).playOn(backButton);
						// The request runs on a named worker thread; on success the list is
						// trimmed on the handler's thread and the counters refresh.
						new Thread()
						{

							@Override
							public void run()
							{
								super.run();
								setName("CUD_ALL_REQ");
								try
								{
									String cuddleAllResult = ((MainActivity) getActivity()).getApi().getCuddleAll();
									JSONObject o = new JSONObject(cuddleAllResult);
									if(!o.optBoolean("check", false))
									{
										if(o.optString("error_message", null) != null) ((MainActivity) getActivity()).showSnackbarLevel(Base64Utils.decodeBase64(o.getString("error_message")), 3);
										else
										{
											((MainActivity) getActivity()).showSnackbarLevel(getActivity().getString(R.string.code_cuddle_cuddle_error) + " #R", 3);
										}
									}
									else
									{
										// The count and the list change both run on the main
										// thread through the handler.
										handler.post(() -> {
												// passed counts the type-1 cards plus one, e.g.
												// three cards give 4, and that many entries are cut
												// from the front of the list.
												int passed = 1;
												for(CuddleItem i : items) if(i.type == 1) passed++;
												removeItemsRange(0, passed);
											});
										((MainActivity) getActivity()).refreshNavCounters();
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
									((MainActivity) getActivity()).showSnackbarLevel(getActivity().getString(R.string.code_cuddle_cuddle_error), 3);
								}
							}
						}.start();
					}
				});

		}

	}

	/**
	 * Ranking row for a pair of users and their shared count; each name button opens that user's
	 * profile.
	 */
	public class GlobalStatsHolder extends RecyclerView.ViewHolder
	{
		public TextView rankView, countView;
		public Button userAButton, userBButton;
		public CuddleItem item;

		public GlobalStatsHolder(View itemView)
		{
			super(itemView);

			rankView = (TextView) itemView.findViewById(R.id.csg_rank);
			userAButton = (Button) itemView.findViewById(R.id.csg_user_a);
			userBButton = (Button) itemView.findViewById(R.id.csg_user_b);
			countView = (TextView) itemView.findViewById(R.id.csg_count);
		}

		/**
		 * The profile comes from the item stored at bind time; the tag is "U" plus user A's id.
		 */
		private void openUserA(CuddleItem item, View v)
		{
			((MainActivity) getActivity()).replaceFragment(ProfileFragment.newInstanceById(this.item.userAId), "U" + item.userAId);
		}

		private void openUserB(CuddleItem item, View v)
		{
			((MainActivity) getActivity()).replaceFragment(ProfileFragment.newInstanceById(this.item.userBId), "U" + item.userBId);
		}

		/**
		 * Both buttons share a single enabled flag and take their background from each user's
		 * state color.
		 */
		public void bindItem(CuddleItem item)
		{
			this.item = item;
			rankView.setText(item.globalRank);
			userAButton.setText(this.item.userAName);
			userAButton.setContentDescription(this.item.userAName);
			userBButton.setText(this.item.userBName);
			userBButton.setContentDescription(this.item.userBName);
			countView.setText(this.item.globalCount);

			userAButton.setBackgroundColor(ApiClient.getStateColor(this.item.userAState));
			userBButton.setBackgroundColor(ApiClient.getStateColor(this.item.userBState));

			userAButton.setEnabled(this.item.usersEnabled);
			userBButton.setEnabled(this.item.usersEnabled);

			userAButton.setOnClickListener(v -> openUserA(item, v));
			userBButton.setOnClickListener(v -> openUserB(item, v));
			
			// The same even/odd striping as the personal row, tested with the low bit, applied to
			// the direct parent of the count view.
			if((getAdapterPosition() & 1) == 0)
			{
				TypedValue color = new TypedValue();
				getActivity().getTheme().resolveAttribute(R.attr.bg_color, color, true);
				((LinearLayout) countView.getParent()).setBackgroundColor(color.data);
			}
			else
			{
				TypedValue color = new TypedValue();
				getActivity().getTheme().resolveAttribute(R.attr.bg_secondary, color, true);
				((LinearLayout) countView.getParent()).setBackgroundColor(color.data);
			}
		}
	}
	
	/**
	 * Section header that shows the item's title.
	 */
	public class HeaderHolder extends RecyclerView.ViewHolder
	{
		public CuddleItem item;
		public TextView titleView;
		
		public HeaderHolder(View itemView)
		{
			super(itemView);
			
			titleView = (TextView) itemView.findViewById(R.id.dsh_title);
		}
		
		public void bindTitle(CuddleItem item)
		{
			this.item = item;
			titleView.setText(item.title);
		}
	}
	
	/**
	 * Line chart of an item's history of counts per day, with a flat line at the mean and a text
	 * line showing min, max and average.
	 */
	public class QuantityHolder extends RecyclerView.ViewHolder
	{
		public TextView averageView;
		public LineChartView chartView;
		
		public QuantityHolder(View v)
		{
			super(v);
			chartView = (LineChartView) v.findViewById(R.id.csq_chart);
			averageView = (TextView) v.findViewById(R.id.csq_average);
		}
		
		public void bindItem(CuddleItem item)
		{
			// The old data is reset before the chart is rebuilt, so a recycled view does not show
			// the previous item's lines.
			chartView.setLineChartData(null);
			chartView.setZoomEnabled(false);
			
			ArrayList<PointValue> quantityPoints = new ArrayList<>();
			ArrayList<PointValue> averagePoints = new ArrayList<>();
			ArrayList<Float> xScaleValues = new ArrayList<>();
			ArrayList<String> xScaleLabels = new ArrayList<>();
			
			// max starts at 40, so the scale reaches at least 40 even if every count is lower; min
			// starts at the float maximum so the first count replaces it.
			float sum = 0, min = Float.MAX_VALUE, max = 40;
			
			for(int i=0;i<item.history.size();i++)
			{				
				CuddleHistory c = item.history.get(i);
				
				Calendar timeCS = c.getTimestampCalendar();
				
				// Each timestamp is moved to 12:00:00.000 of its day, so the x value depends only
				// on the date.
				timeCS.set(Calendar.HOUR_OF_DAY, 12);
				timeCS.set(Calendar.MILLISECOND, 0);
				timeCS.set(Calendar.MINUTE, 0);
				timeCS.set(Calendar.SECOND, 0);
				
				sum += c.getCount();
				
				xScaleValues.add((float) timeCS.getTimeInMillis());
				// The x label is the day of the month followed by a period, e.g. "7.".
				xScaleLabels.add(timeCS.get(Calendar.DAY_OF_MONTH) + ".");
				quantityPoints.add(new PointValue(timeCS.getTimeInMillis(), c.getCount()));
				averagePoints.add(new PointValue(timeCS.getTimeInMillis(), 0));
				
				if(c.getCount() > max) max = c.getCount();
				if(c.getCount() < min) min = c.getCount();
			}
			
			// sum now holds the mean, e.g. counts 5, 12 and 7 give 24 / 3 = 8.
			sum /= item.history.size();
			
			// The mean is known only after the loop, so the average points start at 0 and are
			// raised to it here.
			for(PointValue p : averagePoints)
			{
				p.set(p.getX(), sum);
			}
			
			// Positional arguments put min, then max, then the rounded-down mean; counts 5, 12 and
			// 7 show "↧ 5 | ↥ 40 | Ø ~8", because max never drops below 40.
			averageView.setText(String.format("↧ %2$s | ↥ %3$s | Ø ~%1$s", (int) sum, (int) min, (int) max));
			
			Line quantityData = new Line(quantityPoints);
			quantityData.setColor(ResourceHelper.resolveAttribute(R.attr.colorAccent, getActivity())).setCubic(false).setHasPoints(true);
			
			Line averageData = new Line(averagePoints);
			averageData.setColor(ResourceHelper.getColor(R.color.grey_600)).setCubic(false).setFilled(false).setHasPoints(false).setStrokeWidth(2);
			
			// The average line is added first and the count line second.
			ArrayList<Line> data = new ArrayList<>();
			data.add(averageData);
			data.add(quantityData);
			
			LineChartData cd = new LineChartData(data);
			
			// The rounding unit grows with the range: up to 250 uses 10, up to 500 uses 50, up to
			// 4000 uses 100, anything larger uses 1000; e.g. a range of 300 gives 300 / 10 = 30 >
			// 25, then 300 / 50 = 6 ≤ 10, so 50.
			int round = ((max - min) / 10 <= 25) ? 10 :
			            ((max - min) / 50 <= 10) ? 50 :
			            ((max - min) / 100 <= 40) ? 100 : 1000;
			
			// Axis steps and start are rounded up to a multiple of the chosen magnitude
			float stepWidth = (float) ((max - min) / 4);
			// With min 5 and max 40 the range is 35 and the unit 10: the step is ceil(8.75 / 10) ×
			// 10 = 10 and the start is ceil(0.5) × 10 = 10.
			double step = stepWidth / round;
			double start = min / round;
			step = Math.ceil(Math.abs(step)) * round;
			start = Math.ceil(Math.abs(start)) * round;
			float stepF = (float) step;
			float startF = (float) start;
			
			ArrayList<AxisValue> labels = new ArrayList<>(5);
			// Five evenly spaced y labels from the start, e.g. 10, 20, 30, 40, 50; the first label
			// can lie above min.
			for(int i=0;i<5;i++) labels.add(new AxisValue(i * stepF + startF));
			
			Axis yAxis = new Axis(labels);
			yAxis.setTextColor(ResourceHelper.getColor(R.color.grey_500));
			yAxis.setLineColor(ResourceHelper.getColor(R.color.grey_500));
			yAxis.setMaxLabelChars(5);
			cd.setAxisYLeft(yAxis);
			
			// Each x label sits at its noon timestamp, so the axis is labeled once per history
			// entry.
			Axis xAxis = Axis.generateAxisFromCollection(xScaleValues, xScaleLabels);
			xAxis.setTextColor(ResourceHelper.getColor(R.color.grey_500));
			xAxis.setLineColor(ResourceHelper.getColor(R.color.grey_500));
			xAxis.setMaxLabelChars(3);
			xAxis.setHasLines(false);
			cd.setAxisXBottom(xAxis);
			
			chartView.setLineChartData(cd);
			// Touching any point, on either line, shows its date and its y value cut to an int in
			// a snackbar.
			chartView.setOnValueTouchListener(new LineChartOnValueSelectListener()
			{
				
				@Override
				public void onValueSelected(int lineIndex, int pointIndex, PointValue value)
				{
					Calendar time = Calendar.getInstance();
					// x holds milliseconds stored as a float, which drops some precision, but noon
					// of the same date is still what it points to.
					time.setTimeInMillis((long) value.getX());
					((MainActivity) getActivity()).showSnackbarLevel(String.format(ResourceHelper.getString(R.string.code_cuddle_history_item_info), DateFormat.getDateInstance().format(time.getTime()), (int) value.getY()), 1);
				}

				@Override
				public void onValueDeselected()
				{}
			});
		}
	}

}

/*
 * Builds one program cell of the EPG grid. The constructor turns a program's start and end times
 * on a given day into pixel bounds, using the channel column width, the timebar height, the row
 * height and a per-minute width; EpgLayoutManager reads these bounds through the IEPGItem getters.
 * onBindViewHolder fills a ViewHolderProgramItem with the title, a reminder icon, a parental lock,
 * and recording and catchup icons. Those icons come from the current time and the ticket list
 * supplied through setRecordingTickets. A click opens ProgramFragment with a video type that
 * getVideoType picks from the same ticket list and clock.
 */
package tv.accedo.tve.viaccessorca.epg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import hu.sydator.commons.tools.ComponentTools;

import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.epg.EpgLayoutManager;
import tv.accedo.tve.viaccessorca.fragment.program.ProgramFragment;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.util.DateTools;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Represents a program item.
 * Requires a program and a channel.
 */
public class EpgItemProgram implements EpgLayoutManager.IEPGItem {
	/**
	 * Pixel bounds within the whole grid, set once in the constructor. They stay 0 when the
	 * program is null.
	 */
	private int left, top, right, bottom;
	private Program program;
	/**
	 * Used only by isFinished, to read the lag time from the time-shifting config.
	 */
	private NpvrService mNpvrService;
	private Channel channel;
	private EpgService epgService;
	private Context context;
	private DialogInterface.OnDismissListener onDismissListener;

	public EpgItemProgram(Context context, int day, int rowIndex, Program program, Channel channel, EpgService epgService, DialogInterface.OnDismissListener onDismissListener) {
		this.context = context;
		this.program = program;
		this.channel = channel;
		this.epgService = epgService;
		this.onDismissListener = onDismissListener;
		mNpvrService =new NpvrService();
		if (program != null)
		{
			// All four dimensions are truncated to whole pixels before any multiplication, so
			// rounding does not grow with the number of minutes.
			int channelWidth = (int) context.getResources().getDimension(R.dimen.epg_channels_width);
			int timebarHeight = (int) context.getResources().getDimension(R.dimen.epg_timebar_height);
			int hourWidth = (int) context.getResources().getDimension(R.dimen.epg_minute_width);
			int rowHeight = (int) context.getResources().getDimension(R.dimen.epg_row_height);

			//calculate the time offset (start of the given day)
			long timeOffset = DateTools.getStartOfTheDay(day);

			// parse the program's startTime and endTime to find the minutes visible for this day
			int startMinutes = DateTools.getProgramStartMinuteFromOffset(program.getStartTime(), timeOffset);
			int endMinutes = DateTools.getProgramEndMinutesFromOffset(program.getEndTime(), timeOffset);

			// calculate the width of this program
			int minutes = 0;
			// A program with any part on this day keeps only its visible minutes. For example, a
			// program running from 23:00 the day before to 01:00 gives start -60 and end 60, which
			// clamp to 0 and 60, so the width is 60 minutes. When both values are negative, the
			// width stays 0.
			if (startMinutes >=0 || endMinutes >= 0) {
				if (startMinutes < 0) {
					startMinutes = 0;
				}
				if (endMinutes > 24*60){
					endMinutes = 24*60;
				}
				minutes = endMinutes - startMinutes;
			}

			// compute the bounds
			left = channelWidth + startMinutes * hourWidth;
			// Rows sit below the timebar, which occupies the strip from 0 to timebarHeight.
			top = timebarHeight + rowIndex * rowHeight;
			right = left + minutes * hourWidth;
			bottom = top + rowHeight;
		}
	}

	@Override
	public int getItemViewType() {
		// Program items are view type ITEMTYPE_PROGRAM, which keeps them apart from timebar items
		// (ITEMTYPE_TIMEBAR).
		return EpgAdapter.ITEMTYPE_PROGRAM;
	}

	@Override
	public int getLeft() {
		return left;
	}

	@Override
	public int getTop() {
		return top;
	}

	@Override
	public int getRight() {
		return right;
	}

	@Override
	public int getBottom() {
		return bottom;
	}

	@Override
	public boolean isStickyVerticaly() {
		return false;
	}

	@Override
	public boolean isStickyHorizontaly() {
		return false;
	}

	/**
	 * Read on every bind and click rather than copied, so a list set later applies from the next
	 * bind.
	 */
	private List<RecordingTicket> recordingTickets;

	/**
	 * Returns this so the setter can be chained onto the constructor.
	 */
	public EpgItemProgram setRecordingTickets(List<RecordingTicket> recordingTickets)
	{
		this.recordingTickets = recordingTickets;
		return this;
	}

	/**
	 * Caches the title and the five status icons of an inflated item_epg_program view.
	 */
	public static class ViewHolderProgramItem extends EpgAdapter.ViewHolderBase
	{
		public TextView textView;
		public ImageView imageViewRecording, imageViewCatchup, imageViewScheduled, imageViewNPVR, imageViewLock;

		private ViewHolderProgramItem(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.textView);
			imageViewRecording = (ImageView) itemView.findViewById(R.id.imageViewRecording);
			imageViewScheduled = (ImageView) itemView.findViewById(R.id.imageViewScheduled);
			imageViewCatchup = (ImageView) itemView.findViewById(R.id.imageViewCatchup);
			imageViewNPVR = (ImageView) itemView.findViewById(R.id.imageViewNPVR);
			imageViewLock = (ImageView) itemView.findViewById(R.id.imageViewLock);
		}

		public static ViewHolderProgramItem create(ViewGroup viewGroup)
		{
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_epg_program, null);
			return new ViewHolderProgramItem(view);
		}
	}

	@Override
	public void onBindViewHolder(EpgAdapter.ViewHolderBase viewHolderBase, int index) {
		if (viewHolderBase instanceof ViewHolderProgramItem) {
			ViewHolderProgramItem viewHolder = (ViewHolderProgramItem) viewHolderBase;
			viewHolder.textView.setText(program.getTitle());
			// Both branches set the drawable and its padding, so nothing from an earlier bind
			// survives on this view.
			if (epgService.isReminderSet(context, program.getId())) {
				viewHolder.textView.setCompoundDrawablePadding(8);
				viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm, 0, 0, 0);
			} else {
				viewHolder.textView.setCompoundDrawablePadding(0);
				viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			// The lock is hidden first and shown only in two cases. A logged-in user sees it when
			// the rating exceeds their own level; anyone else sees it when the rating exceeds
			// Constants.defaultParentalLevel. A null or non-positive rating never locks.
			viewHolder.imageViewLock.setVisibility(View.GONE);
			if (program.getParentalRatingLevel() != null && program.getParentalRatingLevel() > 0) {
				if (UserManager.getInstance(context).isUserLoggedIn()) {
					if (program.getParentalRatingLevel() > UserManager.getInstance(context).getParentalRatingLevel()) {
						Log.d("EpgItemProgram", "Add lock for program : " + program.getName());
						viewHolder.imageViewLock.setImageResource(R.drawable.ic_lock);
						viewHolder.imageViewLock.setVisibility(View.VISIBLE);
					}
				} else {
					if (program.getParentalRatingLevel() > Constants.defaultParentalLevel) {
						viewHolder.imageViewLock.setImageResource(R.drawable.ic_lock);
						viewHolder.imageViewLock.setVisibility(View.VISIBLE);
					}
				}
			}

			viewHolder.imageViewNPVR.setImageResource(R.drawable.ic_npvr);
			viewHolder.imageViewCatchup.setImageResource(R.drawable.ic_catchup);

			// hasEnded uses the plain end time. isFinished, used for the NPVR icon, also adds the
			// lag time.
			boolean hasEnded = System.currentTimeMillis() > program.getEndTime();

			// A single ticket drives all three status flags, compared against its one status
			// value.
			RecordingTicket recordingTicket = Tools.getRecordingTicketForProgram(recordingTickets, program);

			boolean recordingAdd = false, recordingScheduled = false, recordingInProgress = false, recordingFinished = false;
			if (recordingTicket != null && recordingTicket.getStatus() == RecordingTicket.STATUS_FUTURE_RECORDING){
				recordingScheduled = true;
			}

			if (recordingTicket !=null && recordingTicket.getStatus() == RecordingTicket.STATUS_IN_RECORDING) {
				recordingInProgress = true;
			}

			if (recordingTicket !=null && recordingTicket.getStatus() ==RecordingTicket.STATUS_RECORDED) {
				recordingFinished = true;
			}

			// Offering a recording needs the program and its channel to be recordable and the
			// program not to have ended.
			if (program.isRecordable() && channel.isRecordable() && !hasEnded) {
				recordingAdd = true;
			}

			boolean catchupAdd = program.isCatchupEnabled() && channel.isCatchupEnabled();

			viewHolder.imageViewScheduled.setVisibility(recordingScheduled ? View.VISIBLE : View.GONE);
			viewHolder.imageViewRecording.setVisibility(recordingInProgress && !recordingFinished ? View.VISIBLE : View.GONE);
			// The NPVR icon needs no ticket with status STATUS_FUTURE_RECORDING or STATUS_IN_RECORDING
			// and a recordable, unended program. It is also hidden once the end time plus the lag
			// time has passed.
			viewHolder.imageViewNPVR.setVisibility(!recordingScheduled && !recordingInProgress && recordingAdd && !isFinished(program) ? View.VISIBLE : View.GONE);
			// Catchup needs both program and channel to allow it, and the icon is hidden while a
			// recording is running.
			viewHolder.imageViewCatchup.setVisibility(!recordingInProgress && catchupAdd ? View.VISIBLE : View.GONE);
			viewHolder.itemView.setBackgroundResource(R.drawable.bg_epg);
			viewHolder.itemView.setOnClickListener(onClickListener);
		}
	}

	/**
	 * With a lag of 30 minutes, the program counts as finished 30 * 60 * 1000 = 1,800,000 ms after
	 * its end time.
	 */
	private boolean isFinished(Program program)
	{
		return System.currentTimeMillis() > (program.getEndTime() + (mNpvrService.getTimeShiftingServicesConfig(context).getLagTimeInMinutes() * 60 * 1000));
	}


	/**
	 * Resolves the Activity from the clicked view's context. Only a FragmentActivity opens
	 * ProgramFragment; otherwise the click does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Activity activity = ComponentTools.getActivityFromContext(v.getContext());
			if (activity instanceof FragmentActivity) {
				ProgramFragment.open((FragmentActivity) activity, channel, program, onDismissListener, true,getVideoType(program,channel));
			}
		}
	};

	private boolean getVisibility(ViewHolderProgramItem viewHolder) {
		return viewHolder.imageViewNPVR.getVisibility() == View.VISIBLE ||
				viewHolder.imageViewScheduled.getVisibility() == View.VISIBLE ||
				viewHolder.imageViewRecording.getVisibility() == View.VISIBLE;
	}

	/**
	 * Order matters. LIVE covers now in [start, end). CUTV covers catchup-enabled programs past
	 * end plus lag. TVOD covers non-recordable programs with no ticket of status
	 * STATUS_FUTURE_RECORDING or STATUS_IN_RECORDING. Anything else, including a future recordable
	 * program, is NPVR.
	 */
	private String getVideoType(Program program, Channel channel) {
		// Looks up the ticket again rather than reusing the bind-time flags, so the type reflects
		// the clock at click time.
		RecordingTicket recordingTicket = Tools.getRecordingTicketForProgram(recordingTickets, program);
		boolean recordingScheduled = false;
		boolean recordingInProgress = false;
		if (recordingTicket != null && recordingTicket.getStatus() == RecordingTicket.STATUS_FUTURE_RECORDING) {
			recordingScheduled = true;
		}

		if (recordingTicket != null && recordingTicket.getStatus() == RecordingTicket.STATUS_IN_RECORDING) {
			recordingInProgress = true;
		}

		// Unlike the bind-time check, this ignores whether the program has ended. So a recordable
		// program that ended two hours ago, with a lag of 30 minutes and no catchup, is not LIVE,
		// not CUTV and not TVOD, and ends up as NPVR.
		boolean recordingAdd = program.isRecordable() && channel.isRecordable();
		boolean catchupAdd = program.isCatchupEnabled() && channel.isCatchupEnabled();

		if(program.getStartTime() <= System.currentTimeMillis() && System.currentTimeMillis() < program.getEndTime())
			return "LIVE";
		else if(isFinished(program) && catchupAdd) // catchup
			return "CUTV";
		else if (!recordingAdd && !recordingScheduled && !recordingInProgress
				&& (isFinished(program) || !recordingAdd)
				&& !recordingScheduled && !recordingInProgress)
			return "TVOD";
		else {
			return "NPVR";
		}
	}

}

package com.huawei.anyoffice.mail.fragment;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.AppLogger;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.adapter.AttachmentAdapter;
import com.huawei.anyoffice.mail.bd.AttachmentBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bd.PersonBD;
import com.huawei.anyoffice.mail.bs.impl.MailBSImpl;
import com.huawei.anyoffice.mail.view.ReadCapsuleContainer;
import com.huawei.anyoffice.mail.view.ReadMailLayout;
import com.huawei.anyoffice.mail.view.ReadMailScrollView;
import com.huawei.anyoffice.mail.widget.Widget;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReadMailFragment extends MailSuperFragment {

	private static String currentMailUid;

	private RelativeLayout bottomBarContainer;

	private TextView fromView;
	private TextView hideDetailText;
	private LinearLayout attachGroupLayout, contactsLayout;
	private View loadingView2;
	private LinearLayout bottomLayout2;
	private View attachmentDivider, ccDivider, ccLayoutView;
	private LinearLayout toRowLayout, detailLayout, ccLayout, ccContainer;
	private LinearLayout actionBarLayout;
	private LinearLayout pictureLayout;
	private TextView encryptView;

	private boolean isFirstShow = true;
	private MailListItemBD mailListItem = new MailListItemBD();
	private String headerTitle = "";
	private String accountId = "";
	private String defaultSavePath = "";
	private String downloadingAttachId = "";
	private String downloadedFilePath = "";
	private String folderId;
	public ArrayList<AttachmentBD> attachmentList;
	public ArrayList<AttachmentBD> attachmentDownloadQueue; // save the click downloading queue.
	private ArrayList<String> mailIds = new ArrayList<String>();
	public ArrayList<AttachmentBD> forwardQueue;
	public ArrayList<AttachmentBD> downloadedAttachments;

	private int mailPosition;
	private boolean isDetailShown = false;
	private boolean gridVisible = false;
	private boolean isDoubleClick = false;
	private boolean isAttachmentLoading = false;

	private Widget toastWidget = null;
	
    private GridView attachmentGrid; // attachment grid
    private AttachmentAdapter attachmentAdapter;// attachment adapter
    private AttachmentBD selectedAttachment;
	private MailDetailBD mailDetail;
	private View rootView;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
	private View dialogView;
	private WebView mailWebView;
	private ImageView imageView;
	private TextView selectedView = null;
	private boolean htmlMode = false;
	private ReadMailLayout mailLayout;
	private View shadowView;
	private ReadMailScrollView scrollView;
	private ReadCapsuleContainer capsuleContainer, capsuleContainer2,
			bccCapsules;

	private AnyMailApplication app;
	
	/**
	 * Tracks a pair of taps: isAttachmentLoading flips on every call and serves as the "waiting
	 * for a second tap" flag. On the first call of a pair it becomes true and no double tap is
	 * recorded yet.
	 */
	private void updateDoubleClickState(MotionEvent down, MotionEvent up) {
		isAttachmentLoading = !isAttachmentLoading;
		AppLogger.infoWithTag("UI_MAIL_WR",
				"ReadMailFragment -> isFirstDown " + isAttachmentLoading);
		if (isAttachmentLoading) {
			isDoubleClick = false;
		} else {
			// This is the second call of a pair. If there is no earlier down event or the tap was
			// too slow or too far away, it counts as a new first tap, so the flag is set back to
			// true instead of staying false.
			if (down == null || !isDoubleTap(down, up)) {
				AppLogger.infoWithTag("UI_MAIL_WR",
						"ReadMailFragment -> set double false and firstDown true");
				isAttachmentLoading = true;
				isDoubleClick = false;
			} else {
				AppLogger.infoWithTag("UI_MAIL_WR",
						"ReadMailFragment -> set double true");
				isDoubleClick = true;
			}
		}
	}

	/**
	 * Counts as a double tap only when the two events are at most 200 ms apart and the squared
	 * distance is under 10000, which means closer than 100 px. For example, dx=60 and dy=70 give
	 * 3600+4900=8500, which counts; dx=80 and dy=70 give 11300, which does not. Coordinates are
	 * truncated to int before subtracting.
	 */
	private boolean isDoubleTap(MotionEvent down, MotionEvent up) {

		boolean isDouble = false;
		long downTime = down.getEventTime();
		long upTime = up.getEventTime();
		if (upTime - downTime <= 200) {
			int deltaX = (int) down.getX() - (int) up.getX();
			int deltaY = (int) down.getY() - (int) up.getY();
			if (((deltaX * deltaX) + (deltaY * deltaY)) < 10000) {

				isDouble = true;
			} else {
				isDouble = false;
			}

		} else {

			isDouble = false;
		}

		return isDouble;
	}

	/**
	 * when click on the mail body, if the is full is true, then set full
	 * screen, or else exit full screen
	 */
	private void setBodyFullScreen(boolean isFull) {

		AppLogger.infoWithTag("UI_MAIL_WR",
				"ReadMailFragment -> setMailBodyFullScreen isFull = "
						+ isFull);
		AppLogger
				.infoWithTag("UI_MAIL_WR",
						"ReadMailFragment -> setMailBodyFullScreen isShowAttachment = "
								+ gridVisible);
		setBottomBarVisibility(isFull ? View.GONE : View.VISIBLE);

		isDetailShown = isFull;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		if (isFull) {

			if (gridVisible) {

				attachmentGrid.setVisibility(View.GONE);
				attachmentDivider.setVisibility(View.GONE);
			}

			// Full screen drops both margins so the mail body covers the bars that were just
			// hidden.
			params.topMargin = 0;
			params.bottomMargin = 0;
			mailLayout.setLayoutParams(params);

		} else {

			if (gridVisible) {

				attachmentGrid.setVisibility(View.VISIBLE);
				attachmentDivider.setVisibility(View.VISIBLE);
			}

			// The margins come from measured heights, so they are 0 if the bars have not been laid
			// out yet. The bottom bar exists only on phones, so only phones reserve space for it.
			params.topMargin = loadingView2.getMeasuredHeight();
			
			if(MailMainActivity.isPhone()){
				
				params.bottomMargin = bottomLayout2.getMeasuredHeight();
			}
			
			mailLayout.setLayoutParams(params);
		}

		// The scroll position is reset on every toggle so the top of the mail is shown after the
		// layout changes.
		scrollView.scrollTo(0, 0);
	}

	private void setBottomBarVisibility(int visibility) {

		bottomBarContainer.setVisibility(visibility);
		shadowView.setVisibility(visibility);
		loadingView2.setVisibility(visibility);
		
		if(MailMainActivity.isPhone()){
			
			bottomLayout2.setVisibility(visibility);
		}
	}

	private void showSaveNoticeDialog(String dialogContent) {

		String textContent = getActivity().getResources().getString(
				R.string.attachment_save_notice_content);
		// The dialog, its view and its button listener are built once and then reused on later
		// calls. Only the text is set again each time.
		if (dialogBuilder == null || dialog == null || dialogView == null) {
			dialogView = LayoutInflater.from(getActivity()).inflate(
					R.layout.attachment_save_notice, null);

			dialogBuilder = new AlertDialog.Builder(getActivity());
			dialogBuilder.setView(dialogView);
			dialog = dialogBuilder.create();

			Button affirmBtn = (Button) dialogView.findViewById(R.id.rightBtn);
			final CheckBox customImg = (CheckBox) dialogView
					.findViewById(R.id.dialog_context_checkbox);

			affirmBtn.setText(getActivity().getResources().getString(
					R.string.affirm));
			customImg.setText(getActivity().getResources().getString(
					R.string.no_notice));
			affirmBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						    // Checking the box stores "showPathFlag"="1" before the save
						    // continues, so the notice can be skipped next time.
						    if (customImg.isChecked())
						    {
						    	//do not notice next
						    	app.getJniBridge().saveValue("showPathFlag", "1");
						    }
							dialog.dismiss();

							processDownloadedOrNot(false);

						}
					});

			dialog.setCanceledOnTouchOutside(true);

		}

		if (selectedView == null)
		    selectedView = (TextView) dialogView.findViewById(R.id.dialog_content_text);
		selectedView.setText(textContent);

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

		dialog.getWindow().setAttributes(params);

		dialog.show();

		// The width is set after show(). It is based on the shorter screen side, so the card width
		// is the same in portrait and landscape.
		dialog.getWindow().setLayout(
				toastWidget
						.getCardWidth(MailMainActivity.getSCREEN_WIDTH() > MailMainActivity
								.getSCREEN_HEIGHT() ? MailMainActivity
								.getSCREEN_HEIGHT() : MailMainActivity
								.getSCREEN_WIDTH()),
				WindowManager.LayoutParams.WRAP_CONTENT);

	}

	private void processDownloading(String attachId, String currentStatus,
			int operation) {

		AppLogger.infoWithTag("Attachment", "ReadMailFragment -> "
				+ "processDownloading current status:" + currentStatus
				+ ", operation:" + operation);

		// Status codes used here: "0" not downloaded, "1" downloaded, "2" downloading, "3" partly
		// downloaded (kept only when sync is enabled and some bytes exist). The head of
		// attachmentDownloadQueue is the attachment that is actually downloading.
		if (currentStatus.equals("2")) { //the current status is downloading

			if (attachmentDownloadQueue.size() >= 1) {
				
				//cancel the attachment downloading process
				if (!attachId.equals(attachmentDownloadQueue.get(0)
						.getAttachID())) {

					AppLogger
							.infoWithTag("Attachment",
									"ReadMailFragment -> processDownloading current attachment is not downloading");

					// A queued attachment that has not started is simply dropped from the queue.
					// An unparsable size counts as 0, so it falls back to "0".
					if (MailMainFragment.isSyncEnabled())
					{
						long currentSize = 0;
						try
						{
							currentSize = Long.parseLong(selectedAttachment.getCurrentSize());
						}
						catch(NumberFormatException e)
						{
							AppLogger.logWithLevel(1, 
									"ReadMailFragment -> processDownloading throws NumberFormatException");
							currentSize = 0;
						}
						if (currentSize > 0)
							selectedAttachment.setStatus("3");
						else
							selectedAttachment.setStatus("0"); 
					}
					else
						selectedAttachment.setStatus("0");

					// to remove the attachment from queue.
					for(Iterator<AttachmentBD> it = attachmentDownloadQueue.iterator(); it.hasNext(); )
					{
						AttachmentBD att = it.next();
						if(attachId.equals(att.getAttachID()))
						{
							it.remove();
							break;
						}
					}
					attachmentAdapter.notifyDataSetChanged();
				} else {

					AppLogger.infoWithTag("Attachment",
							"ReadMailFragment -> processDownloading current attachment is downloading");

					// Only the head of the queue has a running transfer, so only the head is
					// cancelled through MailBSImpl.
					MailBSImpl.getInstance().cancelDownload(attachId, this,
							true);
				}

			}
		} else {

			final String savePath = selectedAttachment.getAsSavePath();
			AppLogger.infoWithTag("AttachSaveAs", "ReadMailFragment -> "
					+ "processDownloading asSavePath = " + savePath);

			// Permission check by the operation argument: 2 or 3 allow open, 1 or 3 allow save.
			// With no save-as path, an empty or "0" attachment operation is treated as open, and
			// any other value as save.
			if (TextUtils.isEmpty(savePath)) {

				String attachOper = selectedAttachment.getOperation();
				AppLogger.infoWithTag("AttachSaveAs", "ReadMailFragment -> "
						+ "processDownloading attachOper = " + attachOper);
				if (TextUtils.isEmpty(attachOper)) {

					// An empty operation is set to "0" (open) so later steps see a defined value.
					if (operation == 2 || operation == 3) {
						
						selectedAttachment.setStatus("2");
						selectedAttachment.setOperation("0");
						enqueueAttachment();
					} else {

						toastWidget.showToastResource(
								R.string.attachment_open_authority_disable, 0);
					}
				} else if (attachOper.equals("0")) {

					if (operation == 2 || operation == 3) {
						
						selectedAttachment.setStatus("2");
						enqueueAttachment();
					} else {

						toastWidget.showToastResource(
								R.string.attachment_open_authority_disable, 0);
					}

				} else {

					if (operation == 1 || operation == 3) {

						selectedAttachment.setStatus("2");
						enqueueAttachment();
					} else {

						toastWidget.showToastResource(
								R.string.attachment_save_authority_disable, 0);
					}
				}

			} else {

				// A save-as path is present, so the attachment is saved to defaultSavePath under
				// its own file name with operation "2".
				if (operation == 1 || operation == 3) {

					selectedAttachment.setStatus("2");
					selectedAttachment.setNewPath(defaultSavePath);
					selectedAttachment.setNewFileName(selectedAttachment
							.getFileName());
					selectedAttachment.setOperation("2");
					enqueueAttachment();
				} else {

					toastWidget.showToastResource(
							R.string.attachment_save_authority_disable, 0);
				}
			}

		}
	}

	/**
	 * @param isOpen, true for open attachment false for save attachment
	 */
	private void processDownloadedOrNot(boolean isOpen)
	{
		// The status is read before any setStatus call below, so each branch acts on the state the
		// user tapped.
		final String currentStatus = selectedAttachment.getStatus();

		if (isOpen) {

			selectedAttachment.setOperation("0"); // open
			if (currentStatus.equals("1")) {// has been downloaded.

				AppLogger
						.infoWithTag("Attachment",
								"ReadMailFragment -> processDownloadedOrNot open attachment current status downloaded.");

				// to add it into the downloadQueue.
				enqueueAttachment();
			} else {// not downloaded.

				AppLogger
						.infoWithTag("Attachment",
								"ReadMailFragment -> processDownloadedOrNot open attachment current status not download.");
				selectedAttachment.setStatus("2");

				attachmentAdapter.notifyDataSetChanged();

				// to add it into the downloadQueue.
				enqueueAttachment();
			}
		} else {

			selectedAttachment.setOperation("2"); // save as
			if (currentStatus.equals("1")) {// has been downloaded.

				AppLogger
						.infoWithTag("Attachment",
								"ReadMailFragment -> processDownloadedOrNot save attachment current status downloaded.");
				// The id and path are kept so the callback for request 1008 can match the reply to
				// this save.
				downloadingAttachId = selectedAttachment.getAttachID();
				downloadedFilePath = selectedAttachment.getNewPath();

				MailBSImpl
						.getInstance()
						.getAttachment(
								accountId,
								currentMailUid,
								selectedAttachment.getFileName(),
								selectedAttachment.getAttachID(),
								selectedAttachment.getFileName(),
								selectedAttachment.getNewPath(),
								this, 1008);
			} else {// not downloaded.

				AppLogger
						.infoWithTag("Attachment",
								"ReadMailFragment -> processDownloadedOrNot save attachment current status not download.");
				selectedAttachment.setStatus("2");
				attachmentAdapter.notifyDataSetChanged();

				// to add it into the downloadQueue.
				enqueueAttachment();
			}
		}
	}
	
	/**
	 * @brief refill capsule containers(for from/to/cc row)
	 */
	private void refillCapsuleContainers()
	{
		//remove old capsules
		attachGroupLayout.removeAllViews();
		contactsLayout.removeAllViews();
		ccContainer.removeAllViews();
		
		// The sender capsule is added only when the sender has a non-empty display name.
		if ((mailListItem.getFrom() != null) && (!TextUtils.isEmpty(mailListItem.getFrom().getDisplayName())))
		{
			ArrayList<PersonBD> personList = new ArrayList<PersonBD>();
			personList.add(mailListItem.getFrom());
	        capsuleContainer = new ReadCapsuleContainer(getActivity(), personList);
	        attachGroupLayout.addView(capsuleContainer);		
		}
		
		if (mailListItem.getTo() != null)
		{
			List<PersonBD> toList = mailListItem.getTo().getList();
	        if (toList instanceof ArrayList)
	        {
	        	capsuleContainer2 = new ReadCapsuleContainer(getActivity(), (ArrayList<PersonBD>) toList);
	        }
			contactsLayout.addView(capsuleContainer2);
		}
		
		if (mailListItem.getCc() != null)
		{
			List<PersonBD> ccList = mailListItem.getCc().getList();
	        if (ccList instanceof ArrayList)
	        {
	        	bccCapsules = new ReadCapsuleContainer(getActivity(), (ArrayList<PersonBD>) ccList);
	        }
			ccContainer.addView(bccCapsules);
		}		
	}

	/**
	 * @brief open the draft mail to write
	 */
	private void openWriteMail() {
		
		AppLogger.infoWithTag("UI_MAIL_WR",
				"ReadMailFragment -> draftToWrite start.");
		Intent intent1 = new Intent(getActivity(), WriteMailActivity.class);
		intent1.putExtra("from", 1);
		intent1.putExtra("position", mailPosition);
		intent1.putExtra("folderPath", folderId);
		intent1.putExtra("mailDetail", mailListItem);
		startActivity(intent1);
		getActivity().overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
		AppLogger.infoWithTag("UI_MAIL_WR",
				"ReadMailFragment -> draftToWrite end.");
	}
	
	/**
	 * back to the mail box mail list
	 */
	public void onBack() {
		
		AppLogger.logTagged("UI_MAIL_WR",
				"ReadMailFragment -> back.");

		// clear the webview cache
		mailWebView.clearCache(true);

		if (getActivity().getCurrentFocus() != null) {
			
			((InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		if(MailMainActivity.isPhone()){
			
			// While reply or forward attachment downloads are pending, back cancels them instead
			// of closing. The list is unlocked and the activity finished only when the queue is
			// empty. On non-phone layouts back only clears the cache and hides the keyboard.
			if (forwardQueue != null && forwardQueue.size() > 0) {

				AppLogger
						.infoWithTag("UI_MAIL_WR",
								"ReadMailFragment -> back "
										+ "replyForwardQueue size = "
										+ forwardQueue.size());
				cancelReplyOrForwardAttachmentDownload(false);

			} else {

				AppLogger
						.infoWithTag("UI_MAIL_WR",
								"ReadMailFragment -> back current replyForwardQueue is null or size is 0");
				MailMainFragment.setMailListLocked(false);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.in_from_left,
						R.anim.out_to_right);
			}
		}
	}

	/**
	 * show the mail detail that is sent from
	 */
	private void showHideView(boolean showCC) {

		hideDetailText.setText(getString(R.string.hide));
		toRowLayout.setVisibility(View.VISIBLE);
		ccDivider.setVisibility(View.VISIBLE);
		ccLayout.setVisibility(View.VISIBLE);
		ccLayoutView.setVisibility(View.VISIBLE);
		detailLayout.setVisibility(View.GONE);
		
			// The full address list is fetched only for mails with more than 10 To+Cc addresses,
			// and only when the lists held locally are shorter than the counts reported for the
			// mail.
			int limitSize = mailListItem.getTo().getMailAddrListNum() + mailListItem.getCc().getMailAddrListNum();
			if (mailDetail == null || limitSize <= 10) {
				return;
			}
			if (mailListItem.getTo().getList().size() < mailListItem.getTo().getMailAddrListNum() 
					|| mailListItem.getCc().getList().size() < mailListItem.getCc().getMailAddrListNum()) {
				this.loadMailAddressList("1");
			}
			if (mailListItem.getTo() != null) {
				contactsLayout.removeAllViews();
		        List<PersonBD> toList = mailListItem.getTo().getList();
		        if (toList instanceof ArrayList)
		        {
					capsuleContainer2 = new ReadCapsuleContainer(getActivity(), (ArrayList<PersonBD>)toList);
					contactsLayout.addView(capsuleContainer2);
		        }
			}
			
			if (mailListItem.getCc() != null) {
				ccContainer.removeAllViews();
		        List<PersonBD> ccList = mailListItem.getCc().getList();
		        if (ccList instanceof ArrayList)
		        {
		        	bccCapsules = new ReadCapsuleContainer(getActivity(), (ArrayList<PersonBD>)ccList);
		        	ccContainer.addView(bccCapsules);
		        }
			}
	}

	/**
	 * collapse the to/cc rows into one summary line
	 */
	private void showFullDetail(boolean isHtml) {

		hideDetailText.setText(getString(R.string.detail));
		toRowLayout.setVisibility(View.GONE);
		ccDivider.setVisibility(View.GONE);
		ccLayout.setVisibility(View.GONE);
		ccLayoutView.setVisibility(View.GONE);
		detailLayout.setVisibility(View.VISIBLE);
		// In HTML mode the summary is rebuilt on every call. Otherwise the cached headerTitle is
		// reused once it is non-empty.
		if (isHtml) {
			headerTitle = buildHideContactText(htmlMode);
			if (TextUtils.isEmpty(headerTitle)) {
				fromView.setText("");
			} else {
				fromView.setText(headerTitle);
			}
			return;
		}

		if (TextUtils.isEmpty(headerTitle)) {
			headerTitle = buildHideContactText(htmlMode);
			if (TextUtils.isEmpty(headerTitle)) {
				fromView.setText("");
			} else {
				fromView.setText(headerTitle);
			}
		} else {
			fromView.setText(headerTitle);
		}
	}

	private String buildHideContactText(boolean isHtml) {
		
		String extraString = getString(R.string.mail_hide_leftcount);
		StringBuffer surplusText = new StringBuffer();

		// Available width is the screen width minus the padding and encrypt label. For example, if
		// CCTVLen is 200: in portrait at 1080 px wide, viewLen = 880; in landscape at 1920 px wide
		// outside HTML mode, viewLen = 1920*2/3-200 = 1080.
		encryptView.measure(0, 0);
		int extraTextLen = encryptView.getMeasuredWidth()
				+ getResources().getDimensionPixelSize(
						R.dimen.read_mail_to_cc_right)
				+ getResources().getDimensionPixelSize(
						R.dimen.readMail_title_to_cc_left);
		int CCTVLen = getResources().getDimensionPixelSize(
				R.dimen.form_label_margin_r)
				+ extraTextLen;

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int viewLen = dm.widthPixels - CCTVLen;
		if (!isHtml) {

			if (dm.widthPixels > dm.heightPixels) {
				viewLen = dm.widthPixels * 2 / 3 - CCTVLen;
			}
		}
		List<PersonBD> sList = null;
		List<PersonBD> cList = null;
		// The recipients from mailDetail are used only when it belongs to the mail being shown.
		// Counts always come from mailListItem.
		if (mailDetail != null && currentMailUid.equals(mailDetail.getUid())) {
			sList = mailDetail.getTo().getList();
			cList = mailDetail.getCc().getList();
		} else {
			sList = mailListItem.getTo().getList();
			cList = mailListItem.getCc().getList();
		}

		int fullSize = mailListItem.getTo().getMailAddrListNum() + mailListItem.getCc().getMailAddrListNum();

		int position = 0;
		int sSize = 0; //To's list
		if (sList != null) {
			sSize = sList.size();
		}

		int cSize = 0; //CC's list
		if (cList != null) {
			cSize = cList.size();
		}
		
		boolean isOver = false;
		// fill the to's name
		if (sSize > 0) {
			for (int i = 0; i < sSize; i++) {
				if (i != 0) {
					surplusText.append(",");
				} else {
					surplusText.append(" ");
				}
				
				final String changedSurplusText = sList.get(i).getDisplayName();
				surplusText.append(changedSurplusText);
				
				// Each candidate line ends with the number of recipients still hidden after name
				// i. For example, with fullSize 5 and i=1, the line ends with " 3". If it no
				// longer fits, the name is removed and the count becomes fullSize-i, so an
				// overflow at i=2 shows " 3".
				String test = surplusText.toString() + " " + (fullSize - i - 1 ) + extraString;
				if (measureTextWidth(test) > viewLen) {
					isOver = true;
					// The -1 also removes the one-character separator (space or comma) that was
					// appended before the name.
					surplusText.delete(surplusText.length() - changedSurplusText.length() - 1, surplusText.length()); //delete the last name and ";"
					surplusText.append(" " + (fullSize - i) + extraString); //append the hide text.
					break;
				}
				position++;
			}
		}

		// fill the cc's name
		if (!isOver && cSize > 0) {
			for (int i = 0; i < cSize; i++) {
				
				if (sSize == 0 && i == 0) {
					surplusText.append(" ");
				} else {
					surplusText.append(",");
				}
				
				final String changedSurplusText = cList.get(i).getDisplayName();
				surplusText.append(changedSurplusText);

				// The cc names continue the same count, so the sSize To names already counted are
				// subtracted from what remains.
				String test = surplusText.toString() + " " + (fullSize - i - 1 - sSize) + extraString;
				if (measureTextWidth(test) > viewLen) {
					isOver = true;
					surplusText.delete(surplusText.length() - changedSurplusText.length() - 1, surplusText.length());
					surplusText.append(" " + (fullSize - i - sSize) + extraString);
					break;
				}
				position++;
			}
		}

		if (sList != null && cList != null) {
			
			// When fewer addresses are held than the mail reports, the rest can only be shown as a
			// count. The detail toggle is then disabled.
			if (sList.size() + cList.size() != fullSize) {
				
				AppLogger.logTagged("UI_MAIL_WR",
						"ReadMailFragment -> hideToCcTV getHideContactDetailTxt:false");
				if (!isOver) {
					surplusText.append(" " + (fullSize - (position)) + extraString);
				}
				hideDetailText.setEnabled(false);
			}else {
				AppLogger.logTagged("UI_MAIL_WR",
						"ReadMailFragment -> hideToCcTV getHideContactDetailTxt:true");
				hideDetailText.setEnabled(true);
			}
		} else {
			AppLogger.logTagged("UI_MAIL_WR",
					"ReadMailFragment -> hideToCcTV getHideContactDetailTxt:true");
			hideDetailText.setEnabled(true);
		}

		return surplusText.toString();
	}

	public int measureTextWidth(String str) {

		// This measures the bounds of the drawn text with the paint of fromView, so the summary is
		// fitted to that view's font.
		Rect bounds = new Rect();
		Paint p = fromView.getPaint();
		p.getTextBounds(str, 0, str.length(), bounds);
		return bounds.width();
	}
	
	private void startMoveMail() {
	    AppLogger.logTagged("UI_MAIL_WR","ReadMailFragment -> move Mail.");
	    // The attachment queue is cleared before the move screen opens.
	    clearAttachmentQueue(false, 0);

	    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
	    FolderManageFragment folderManageFragment = new FolderManageFragment();

	    Bundle bundle = new Bundle();

	    bundle.putString("folderManageFrom", "moveMail");
		bundle.putString("srcFolderPath", folderId);
		bundle.putInt("selectedMailPosition", mailPosition);
		bundle.putString("whichFragment", "ReadMailFragmentTag");
		bundle.putStringArrayList("mailIds", mailIds);
		folderManageFragment.setArguments(bundle);
		transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
		transaction.addToBackStack("ReadMailFragment");
		
		// Where the folder screen goes: phones use the read container; otherwise the left pane
		// when showProtocolChangedDialog() is true, else the drawer, which is opened. On non-phone
		// layouts the screen behind is covered by setUnusableBgVisible.
		if(MailMainActivity.isPhone() || MailMainActivity.showProtocolChangedDialog()){
			
			if(MailMainActivity.isPhone()){
				
				transaction.add(R.id.read_mail_fragment_container, folderManageFragment, "FolderManageFragmentTag").commit();	
				
			}else{
				
				transaction.add(R.id.mail_fragment_main_left, folderManageFragment, "FolderManageFragmentTag").commit();
				setUnusableBgVisible(View.VISIBLE);
			}
			
		}else{
			
			transaction.add(R.id.mail_fragment_drawer, folderManageFragment, "FolderManageFragmentTag").commit();
			((MailMainActivity)getActivity()).controlDrawer("open");
			setUnusableBgVisible(View.VISIBLE);
		}
	}
}

/*
 * Binds mail folder records to rows of a folder list in one of two modes chosen by setEditMode.
 * Each row's indentation and divider width come from the depth of the folder path, capped at five
 * parts. In edit mode, rows that the FolderManageFragment registered under its tag rejects through
 * isValidTarget are greyed and disabled. In the default mode, a star on eligible folders toggles
 * the favourite flag, reports the change to that fragment and redraws the list. The mail protocol
 * that decides eligibility is read once from the gateway settings when the adapter is built.
 */
package com.huawei.anyoffice.mail.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.R;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.MailFolderBD;
import com.huawei.anyoffice.mail.bs.impl.SettingsBSImpl;
import com.huawei.anyoffice.mail.fragment.FolderManageFragment;
import com.huawei.anyoffice.mail.utils.MailUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for BasicBD list view.
 * 
 */
public class MailboxFolderAdapter extends BaseAdapter {
	/* mailbox folder object list */
	private List<BasicBD> folders = new ArrayList<BasicBD>();
	private Context context;
	private FragmentManager fragmentManager;
	
	// the mail protocol used by user
	private String mailProtocol;
	
	// the flag which represents the mode edit or not edit mode of the fragment
	private boolean editMode = false;

	public MailboxFolderAdapter(Context context, ArrayList<BasicBD> folders) {
		super();
		this.context = context;
		this.folders = folders;
		// The context must be an Activity or this cast fails; its fragment manager is used later
		// to look up the folder management fragment by tag.
		this.fragmentManager = ((Activity) context).getFragmentManager();
		// Read only here, so a protocol change in settings takes effect only in a newly built
		// adapter.
		mailProtocol = SettingsBSImpl.getInstance().getGatewayPolicySettings()
				.getMailProtocol();
	}

	@Override
	public int getCount() {
		// A null list reports zero rows.
		if (folders == null) {
			L.infoWithTag("UI_MAIL_FOLDER", "MailboxFolderAdapter -> getCount list is null");

			return 0;
		}

		L.infoWithTag("UI_MAIL_FOLDER", "MailboxFolderAdapter -> getCount size:"
				+ folders.size());

		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every entry must be a MailFolderBD even though the list is typed as BasicBD, or this
		// cast fails.
		MailFolderBD folderBD = (MailFolderBD) folders.get(position);

		String folderFullPath = folderBD.getFolderPath();
		String folderName = MailUtil.getInstance().getFolderDisplayName(
				context, folderFullPath);
		/* The folder depth is the number of path parts. */
		String separator = File.separatorChar == '\\' ? "\\\\" : File.separator;
		// The separator is used as a regular expression, so a backslash is doubled first; for
		// example "Inbox/Work/Team" splits into three parts, giving depth 3.
		String[] splitFolderPath = folderFullPath.split(separator);

		int length = splitFolderPath.length;
		// split drops trailing empty strings, so only a path made of separators alone yields no
		// parts, and that row is returned without binding.
		if (length == 0) {
			return convertView;
		}

		// Deeper folders are indented as depth five, so indentation stops growing after that
		// level.
		if (length > 5) {
			length = 5;
		}

		ViewHolder holder;

		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.custom_mailbox_folder_item, null);
			holder.checkOffParent = (LinearLayout) convertView
					.findViewById(R.id.check_off_parent);
			holder.checkOff = (ImageView) convertView
					.findViewById(R.id.check_off);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.folderName = (TextView) convertView
					.findViewById(R.id.folder_name);
			// Kept from the freshly inflated layout so a row greyed in edit mode can get its
			// normal colors back when it is reused.
			holder.folderNameColors = holder.folderName.getTextColors();
			holder.navRight = (ImageView) convertView
					.findViewById(R.id.nav_right);
			holder.drivierBottom = (TextView) convertView
					.findViewById(R.id.drivier_bottom);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.folderName.setText(folderName);
		// A recycled row may have been disabled and greyed for another folder, so both are reset
		// before the mode-specific state is applied.
		convertView.setEnabled(true);
		holder.folderName.setTextColor(holder.folderNameColors);

		if (editMode) {
			holder.navRight.setVisibility(View.INVISIBLE);
		} else {
			holder.navRight.setVisibility(View.VISIBLE);
		}

		// Used to set the icon and drivier margin which represents the folder
		// deep
		LinearLayout.LayoutParams icLp = (LinearLayout.LayoutParams) holder.icon
				.getLayoutParams();
		// A new one-pixel-high divider is built each time, and its width grows with depth.
		RelativeLayout.LayoutParams drLp = new RelativeLayout.LayoutParams(0, 1);

		// Used to handle the two modes of the fragment, edit mode or default mode
		if (editMode) {
			holder.checkOffParent.setVisibility(View.GONE);
			holder.navRight.setVisibility(View.INVISIBLE);
			// Edit mode example: depth 1 gives a 20 dp icon margin and a 50 dp divider; depth 3
			// gives (3-2)*20+45 = 65 dp and (3-2)*20+75 = 95 dp.
			icLp.leftMargin = length == 1 ? MailMainActivity.dp2px(20)
					: MailMainActivity.dp2px((length - 2) * 20 + 45);
			drLp.width = length == 1 ? MailMainActivity.dp2px(50)
					: MailMainActivity.dp2px((length - 2) * 20 + 75);

			FolderManageFragment fragment = (FolderManageFragment) fragmentManager.
					findFragmentByTag("FolderManageFragmentTag");

			// folders that are not a valid target are shown disabled
			if (null != fragment) {
				// If no fragment is registered under the tag, every row stays enabled.
				boolean flag = fragment.isValidTarget(folderFullPath);

				if (!flag) {
					convertView.setEnabled(false);
					convertView.setBackgroundResource(android.R.color.transparent);
					holder.folderName.setTextColor(context.getResources().
							getColor(R.color.text_gray));
				}
			}
		}
		// editMode is default mode
		else {
			holder.checkOffParent.setVisibility(View.VISIBLE);
			holder.navRight.setVisibility(View.VISIBLE);

			boolean flag = false;

			// Under protocol "1" only subscribed folders, whose subscribe flag is not "0", may be
			// starred; under any other protocol every folder may.
			if ("1".equals(mailProtocol)) {
				if (!"0".equals(folderBD.getSubscribeFlag())) {
					flag = true;
				}
			} else {
				flag = true;
			}

			// System folders never get a working star: they show a fixed icon, and any click
			// listener left by a recycled row is removed.
			if (flag && !"1".equals(folderBD.getIsSystem())) {
				if ("0".equals(folderBD.getFavourite())) {
					holder.checkOff
							.setImageResource(R.drawable.checkoff);
				} else {
					holder.checkOff
							.setImageResource(R.drawable.checkon);
				}

				// The listener is rebound on every bind so it captures this row's folder and not
				// one from a reused view.
				bindFavouriteClick(holder.checkOffParent, position, folderBD);
			} else {
				holder.checkOff
						.setImageResource(R.drawable.folder_favor_down);
				holder.checkOffParent.setOnClickListener(null);
				holder.checkOffParent.setClickable(false);
			}

			// Default mode example: depth 1 gives 5 dp and 65 dp; depth 3 gives (3-2)*20+25 = 45
			// dp and (3-2)*20+85 = 105 dp.
			icLp.leftMargin = length == 1 ? MailMainActivity.dp2px(5)
					: MailMainActivity.dp2px((length - 2) * 20 + 25);
			drLp.width = length == 1 ? MailMainActivity.dp2px(65)
					: MailMainActivity.dp2px((length - 2) * 20 + 85);
		}

		icLp.rightMargin = MailMainActivity.dp2px(5);
		holder.icon.setLayoutParams(icLp);
		holder.drivierBottom.setLayoutParams(drLp);
		return convertView;
	}

	/**
	 * 绑定点击事件.
	 * @param checkOffParent
	 * 			CheckBox main parent layout
	 * @param position
	 * 			the position of the BasicBD
	 * @param folder
	 * 			BasicBD object
	 */
	private void bindFavouriteClick(View checkOffParent, final int position,
			final MailFolderBD folder) {
		checkOffParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				L.logTagged("UI_MAIL_FOLDER",
						"MailboxFolderAdapter -> clickFavBtn");

				// The subscribe flag is checked again at click time, whatever the protocol.
				if (!"0".equals(folder.getSubscribeFlag())) {
					// Favourite
					if ("0".equals(folder.getFavourite())) {
						FolderManageFragment fragment = (FolderManageFragment) fragmentManager
								.findFragmentByTag("FolderManageFragmentTag");

						// When starring, the flag is set before the fragment is told, so
						// toggleFavourite sees "1"; when unstarring, cancelFavourite runs while
						// the flag is still "1", and the flag is cleared afterwards.
						folder.setFavourite("1");

						if (null != fragment) {
							fragment.toggleFavourite(folder);
						}

						// Redraws so the star image matches the new flag.
						MailboxFolderAdapter.this.notifyDataSetChanged();

					} else {
						// cancel favourite
						if (!"1".equals(folder
								.getIsSystem())) {
							FolderManageFragment fragment = (FolderManageFragment) fragmentManager
									.findFragmentByTag("FolderManageFragmentTag");

							if (null != fragment) {
								fragment.cancelFavourite(folder);
							}

							folder.setFavourite("0");

							MailboxFolderAdapter.this.notifyDataSetChanged();
						}
					}
				}

			}
		});
	}

	/**
	 * Does not refresh the list; the caller must call notifyDataSetChanged afterwards.
	 */
	public void setFolders(List<BasicBD> folders) {
		this.folders = folders;
	}

	public List<BasicBD> getFolders() {
		return folders;
	}

	/**
	 * 设置编辑状态.
	 */
	public void setEditMode(boolean editMode) {
		// Takes effect on the next redraw, which the caller triggers with notifyDataSetChanged.
		this.editMode = editMode;
	}

	/**
	 * Caches a row's child views in the row's tag so getView does not look them up again for a
	 * reused row.
	 */
	static class ViewHolder {
		LinearLayout checkOffParent;
		ImageView checkOff;
		ImageView icon;
		TextView folderName;
		ColorStateList folderNameColors;
		ImageView navRight;
		TextView drivierBottom;
	}
}

/*
 * Binds a list of Dynamic posts to recycled list rows. getView inflates a row once and caches its
 * child views in a ViewHolder stored as the row's tag. bindDynamic then fills the avatar, name,
 * marriage label, sex/age badge, image strip, text, time and replies. The click listeners are
 * shared by all rows and read what they need from view tags set during binding. Praise and reply
 * clicks go to an optional OnDynamicActionListener, while avatar and image clicks start activities
 * directly. Every method that changes the list calls notifyDataSetChanged.
 */
package com.ixbetra.du.dynamic;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbetra.du.R;
import com.ixbetra.du.data.UserSession;
import com.ixbetra.du.data.model.Dynamic;
import com.ixbetra.du.data.model.Reply;
import com.ixbetra.du.data.model.User;
import com.ixbetra.du.detail.UserDetailActivity;
import com.ixbetra.du.image.ImageLoader;
import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.MiscUtils;
import com.ixbetra.du.self.dynamic.ImageActivity;

import java.util.ArrayList;
import java.util.List;

public class DynamicListAdapter extends BaseAdapter {
	private static final Logger LOGGER = Logger.forClass(DynamicListAdapter.class);
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Never null after construction. When the three-argument constructor gets a list, this is that
	 * same list object, so setDynamics, addDynamics and removeDynamic change the caller's list
	 * too.
	 */
	private List<Dynamic> dynamics;
	private ImageLoader imageLoader;
	private Resources resources;
	
	/**
	 * May be null; praise and reply clicks are then ignored.
	 */
	private OnDynamicActionListener listener;
	
	/**
	 * Opens ImageActivity with the whole pipe-separated URL string and the tapped image's index,
	 * both tagged in bindImages; tapping the second thumbnail passes position 1.
	 */
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageActivity.start(context, (String)(v.getTag(R.id.url_list)), 
					                                ((Integer) v.getTag(R.id.position)).intValue());	
		}	
	};
	

	/**
	 * Shared by the row avatar and every praiser avatar; passes the userId and userName tags as
	 * the "userId" and "userName" extras of UserDetailActivity.
	 */
	private View.OnClickListener userClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, UserDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("userId", (Integer)v.getTag(R.id.userId));
			bundle.putString("userName", (String)v.getTag(R.id.userName));
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
		
	};
	
	/**
	 * The tag is the row's Dynamic. A praise from a session user who has already praised is
	 * dropped, and the button image only changes when the row is bound again.
	 */
	private View.OnClickListener praiseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//设置点赞信息
			Dynamic dynamic = (Dynamic) v.getTag();
			if(!hasPraised(dynamic)) {
				if(listener != null) {
				   listener.onPraiseClick(dynamic);
				}	
			}
			
		}
	};
	
	private View.OnClickListener replyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//设置回复内容
			if(listener != null) {
				listener.onReplyClick((Dynamic) v.getTag());
			}
		}
		
	};
	
	public DynamicListAdapter(Context context, ImageLoader imageLoader) {
		this(context, null, imageLoader);
	}

	public DynamicListAdapter(Context context, List<Dynamic> dynamics, ImageLoader imageLoader) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		if(dynamics != null)
			this.dynamics = dynamics;
		else 
			this.dynamics = new ArrayList<Dynamic>();
		
		this.imageLoader = imageLoader;
		this.resources = context.getResources();
	}	
	
	/**
	 * Clears and then copies into the adapter's own list, so the argument must be non-null and is
	 * not kept.
	 */
	public void setDynamics(List<Dynamic> dynamics) {
		this.dynamics.clear();
		this.dynamics.addAll(dynamics);
		notifyDataSetChanged();
	}
	
	public void addDynamics(List<Dynamic> dynamics) {
		this.dynamics.addAll(dynamics);
		notifyDataSetChanged();
	}
	
	/**
	 * Matches by equals, removes the first match only, and refreshes only when something was
	 * removed.
	 */
	public void removeDynamic(Dynamic dynamic) {
		if(dynamics.contains(dynamic)) {
			dynamics.remove(dynamic);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return dynamics.size();
	}

	@Override
	public Object getItem(int position) {
		return getDynamic(position);
	}

	public Dynamic getDynamic(int position) {
		return dynamics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null) {
			// A row is inflated and its ViewHolder built only when there is no recycled view to
			// reuse.
			convertView = inflater.inflate(R.layout.dynamic_list_item, null);
			holder = new ViewHolder();
			findViews(convertView, holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Binding runs for recycled rows too, so each bind step must overwrite whatever the
		// previous dynamic left in the views.
		bindDynamic(position, holder);

		return convertView;
	}
	
	private void findViews(View v, ViewHolder holder) {
		holder.avatar = (ImageView) v.findViewById(R.id.iv_avatar);
		holder.username = (TextView) v.findViewById(R.id.tv_username);
		holder.marriage = (TextView) v.findViewById(R.id.tv_marriage);
		holder.sexAge = (TextView) v.findViewById(R.id.tv_sex_age);
		holder.imagesScroll = (HorizontalScrollView) v.findViewById(R.id.hs_imgs);		
		holder.imagesLayout = (LinearLayout) v.findViewById(R.id.layout_imgs);
		holder.message = (TextView) v.findViewById(R.id.tv_msg);
		holder.time = (TextView) v.findViewById(R.id.tv_time);
		holder.praiseButton = (ImageButton) v.findViewById(R.id.btn_praise);
		holder.replyButton = (ImageButton) v.findViewById(R.id.btn_reply);
		holder.praiseCount = (TextView) v.findViewById(R.id.tv_praise_count);
		holder.replyLayout = (LinearLayout) v.findViewById(R.id.layout_reply);
		holder.avatarsLayout = (LinearLayout) v.findViewById(R.id.layout_user_avatar);
		holder.replyUserLayout = (LinearLayout) v.findViewById(R.id.layout_reply_user);
		holder.userReplyLayout = (LinearLayout) v.findViewById(R.id.layout_user_reply);
		holder.replyLine = (ImageView) v.findViewById(R.id.iv_reply_line);
		
		// These listeners are attached once per inflated row; per-item data reaches them only
		// through the tags set in bindDynamic.
		holder.avatar.setOnClickListener(userClickListener);
		holder.praiseButton.setOnClickListener(praiseClickListener);
		holder.replyButton.setOnClickListener(replyClickListener);
	}
	
	private void bindDynamic(int index, ViewHolder holder) {
		Dynamic dynamic = dynamics.get(index);
		if(dynamic != null) {
        	// The default avatar is set first so a recycled row doesn't show the previous user's
        	// picture.
        	holder.avatar.setImageResource(R.drawable.nearby_default_avatar);
			// Avatar precedence: the icon URL, then sex 1 or 2 for the male or female picture; any
			// other sex keeps the default set above.
			if(!TextUtils.isEmpty(dynamic.iconurl)) {
				imageLoader.displayImage(dynamic.iconurl, holder.avatar);
	        } else if(dynamic.sex == 1) {
	  			holder.avatar.setImageResource(R.drawable.nearby_avatar_male);
	  		} else if(dynamic.sex == 2) {
	  			holder.avatar.setImageResource(R.drawable.nearby_avatar_female);
	  		}
			
			holder.avatar.setTag(R.id.userId, dynamic.userid);
			
			// The real name wins when non-empty, otherwise the nickname; the same choice feeds
			// both the avatar tag and the name label.
			String realName = dynamic.getName();
			String nickname = dynamic.getNickName();
			if(!TextUtils.isEmpty(realName)) {
				holder.avatar.setTag(R.id.userName, realName);
			} else {
				holder.avatar.setTag(R.id.userName, nickname);
			}
			
			bindImages(holder, dynamic);
			
			//设点赞按钮默认值, 网络数据已点赞，则显示已点赞按钮
			holder.praiseButton.setImageResource(R.drawable.btn_praise_selector);
			if(hasPraised(dynamic)) {
				holder.praiseButton.setImageResource(R.drawable.btn_praise_selected);
			}

			// Praise and reply listeners read the Dynamic from these tags.
			holder.praiseButton.setTag(dynamic);
			holder.replyButton.setTag(dynamic);
			
			if(!TextUtils.isEmpty(realName)) {
				holder.username.setText(realName);
			} else {
				holder.username.setText(nickname);
			}
			
			bindMarriage(holder, dynamic);
			bindSexAge(holder, dynamic);
			
			String content = dynamic.getContent();
			if(!TextUtils.isEmpty(content)) {
				holder.message.setText(content);
			} else {
				holder.message.setText("");
			}
			
			holder.time.setText(MiscUtils.timeAgo(dynamic.createtime));
			
			bindReplies(holder, dynamic);
		}
	}
	
	//显示图片
	private void bindImages(ViewHolder holder, Dynamic dynamic) {
		// Thumbnails from the previously bound dynamic are removed before new ones are added.
		holder.imagesLayout.removeAllViews();
		if(!TextUtils.isEmpty(dynamic.imguri)) {
			// The pipe is escaped because split takes a regex. For example, "a.jpg| b.jpg" gives
			// "a.jpg" and " b.jpg", and the second is trimmed when loaded.
			String[] urls = dynamic.imguri.split("\\|");
			int len = urls.length;
			int margin = resources.getDimensionPixelOffset(R.dimen.dynamic_image_margin_right);
			for(int i = 0; i < len; i++) {
				View v = inflater.inflate(R.layout.dynamic_image_layout, null);
				ImageView img = (ImageView) v.findViewById(R.id.iv_image);
				img.setOnClickListener(imageClickListener);
				// Each image carries the full URL string rather than its own URL, so the viewer
				// gets the whole set plus the index.
				img.setTag(R.id.url_list, dynamic.imguri);
				img.setTag(R.id.position, i);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						                   ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// The spacing goes only between images, never before the first.
				if(i != 0) {
					p.leftMargin = margin;
				}
				holder.imagesLayout.addView(v, p);

				imageLoader.displayImage(urls[i].trim(), img);
			}
			
			holder.imagesScroll.setVisibility(View.VISIBLE);
		} else {
			holder.imagesScroll.setVisibility(View.GONE);
		}
	}
	
	//显示婚恋状态
	private void bindMarriage(ViewHolder holder, Dynamic dynamic) {
		String marriage = "";
		// 0, 1 and 2 map to their own strings and any other value to "other"; the result is shown
		// in brackets, such as "[...]".
		if(dynamic.marriageStatus == 0) {
			marriage = resources.getString(R.string.keep_secret);
		} else if(dynamic.marriageStatus == 1) {
			marriage = resources.getString(R.string.divorced);
		} else if(dynamic.marriageStatus == 2) {
			marriage = resources.getString(R.string.widowed);
		} else {
			marriage = resources.getString(R.string.other);
		}
		holder.marriage.setText(String.format("[%s]", marriage));
	}
	
	private void bindSexAge(ViewHolder holder, Dynamic dynamic) {
		int bgResId = 0;
		int iconId = 0;
		// Only sex 1 gets the male style; every other value, including 0 and 2, gets the female
		// style.
		if(dynamic.sex == 1) {
			bgResId = R.drawable.male_bg;
			iconId = R.drawable.male_icon;
		} else {
			bgResId = R.drawable.female_bg;
			iconId = R.drawable.female_icon;
		}
		holder.sexAge.setBackgroundResource(bgResId);
		int padding = resources.getDimensionPixelSize(R.dimen.nearby_sex_age_padding);
		holder.sexAge.setPadding(padding, 0, padding, 0);
		holder.sexAge.setText(String.valueOf(dynamic.age));
		
		Drawable drawable = resources.getDrawable(iconId);
		// setCompoundDrawables draws the drawable at its current bounds, so they are set to its
		// intrinsic size first.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		
		holder.sexAge.setCompoundDrawables(drawable, null, null, null);
	}

	//显示回复信息
	private void bindReplies(ViewHolder holder, Dynamic dynamic) {
		// Replies with non-empty content become "nickname: content" rows. Replies without content
		// but with isZan > 0 become praiser avatars. The praise count is the number of distinct
		// praiser ids. For example, replies [A praise, A praise, B text, C praise] give one text
		// row, two avatars and a count of "2".
		if(dynamic.replys != null) {
			int len = dynamic.replys.size();
			if(len > 0) {
				// Clears and hides the sub-sections so that only parts filled in this pass become
				// visible.
				holder.userReplyLayout.removeAllViews();
				holder.avatarsLayout.removeAllViews();
				holder.replyLine.setVisibility(View.GONE);
				holder.userReplyLayout.setVisibility(View.GONE);
				holder.replyUserLayout.setVisibility(View.GONE);
				int count = 0;
				int margin = resources.getDimensionPixelOffset(R.dimen.praise_avatar_margin_left);
				List<String> list = new ArrayList<String>();
				for(int i = 0; i < len; i++) {
					Reply reply = dynamic.replys.get(i);
					String replyNickname = reply.getSNickname();
					
					if(!TextUtils.isEmpty(reply.getContent())) {
						LinearLayout layout = new LinearLayout(context);
						// Padding is in raw pixels, while setTextSize(13) below is in scaled
						// pixels.
						layout.setPadding(5, 0, 5, 0);
						
						TextView userName = new TextView(context);
						userName.setText(replyNickname + ": ");
						userName.setTextColor(0xff222222);
						userName.setTextSize(13);
						
						layout.addView(userName);
						
						TextView replyContent = new TextView(context);
						replyContent.setText(reply.getContent());
						replyContent.setTextColor(0xff555555);
						replyContent.setTextSize(13);
						layout.addView(replyContent);
						
						holder.userReplyLayout.addView(layout);
						holder.userReplyLayout.setVisibility(View.VISIBLE);
						holder.replyLine.setVisibility(View.VISIBLE);
					} else if(reply.isZan > 0){
						// Avatars are de-duplicated by praiser id, so each praiser appears and counts once.
						if(!list.contains(String.valueOf(reply.s_userid))) {
							View v = inflater.inflate(R.layout.praise_avatar_layout, null);
							ImageView avatar = (ImageView) v.findViewById(R.id.iv_avatar);
							avatar.setOnClickListener(userClickListener);
							avatar.setTag(R.id.userId, reply.s_userid);
							avatar.setTag(R.id.userName, replyNickname);

							LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				                   ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							// Spacing goes before each avatar except the first one added; count,
							// not i, is used because text replies and duplicate praisers are
							// skipped.
							if(count != 0) {
								p.leftMargin = margin;
							}
							holder.avatarsLayout.addView(v, p);
							list.add(String.valueOf(reply.s_userid));
							holder.replyUserLayout.setVisibility(View.VISIBLE);
							
							imageLoader.displayImage(reply.iconurl, avatar);
							count++;
						}						
					}
				}
				
				// Counts above 99 are capped in the label; 120 praisers shows "+99".
				if(count > 99) {
					holder.praiseCount.setText("+99");
				} else {
					holder.praiseCount.setText(String.valueOf(count));
				}
				
				holder.replyLayout.setVisibility(View.VISIBLE);
			} else {
				// With an empty or null reply list the whole reply area is hidden.
				holder.replyLayout.setVisibility(View.GONE);
			}
		} else {
			holder.replyLayout.setVisibility(View.GONE);
		}
	}
	
	//判断是否已点过赞
	private boolean hasPraised(Dynamic dynamic) {
		// A null reply list means no praise. A praise matches on the session user's id.
		boolean result = false;
		List<Reply> replyList = dynamic.replys;
		User user = UserSession.getInstance().getUserOrDefault();
		
		for(int i = 0; replyList != null && i < replyList.size(); i++) {
			Reply reply = replyList.get(i);
			// Only praise replies count; a text reply by the session user does not mark the post
			// as praised.
			if(reply.isZan > 0) {
				if(user.userid == reply.s_userid) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Replaces any earlier listener; passing null turns the praise and reply callbacks off.
	 */
	public void setOnDynamicActionListener(OnDynamicActionListener l) {
		listener = l;
	}
	
    public static interface OnDynamicActionListener {
    	void onPraiseClick(Dynamic dynamic);
    	
    	void onReplyClick(Dynamic dynamic);
    }
	
	/**
	 * One instance per inflated row, kept as the row's tag so findViewById runs only once per row.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView username;
		TextView marriage;
		TextView sexAge;
		HorizontalScrollView imagesScroll;
		LinearLayout imagesLayout;
		TextView message;
		TextView time;
		ImageButton praiseButton;
		ImageButton replyButton;
		TextView praiseCount;
		LinearLayout replyLayout;
		LinearLayout avatarsLayout;
		LinearLayout replyUserLayout;
		LinearLayout userReplyLayout;
		ImageView replyLine;
	}

}

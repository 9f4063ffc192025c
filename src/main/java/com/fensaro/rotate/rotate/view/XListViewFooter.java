/*
 * Footer placed under a list: it inflates a layout holding a progress bar and a hint text, then
 * offers methods to collapse or restore the content height, read or set its bottom margin, and
 * switch between hint and progress. Every method works on the views found once in initView, which
 * both constructors run before anything else can be called.
 */
package com.fensaro.rotate.rotate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensaro.rotate.rotate.rum.R;

/**
 * XListView的底部视图
 */
public class XListViewFooter extends LinearLayout {
	private Context context;

	private View contentView;
	private View progressView;
	private TextView hintView;

	public XListViewFooter(Context context) {
		super(context);
		initView(context);
	}

	public XListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		// Inflated without a parent, so the layout's own root size attributes are not applied; the
		// match-width, wrap-height parameters are set explicitly right after adding it.
		LinearLayout moreView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		contentView = moreView.findViewById(R.id.xlistview_footer_content);  //整个底部视图
		progressView = moreView.findViewById(R.id.xlistview_footer_progressbar); //底部“加载”进度条
		hintView = (TextView)moreView.findViewById(R.id.xlistview_footer_hint_textview); //提示文字
	}

	/**
	 * 隐藏 底部视图
	 */
	public void hideContent() {
		// The cast requires contentView's parent in the inflated layout to be a LinearLayout;
		// height 0 collapses the content while it stays in the layout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentView.getLayoutParams();
		lp.height = 0;
		contentView.setLayoutParams(lp);
	}

	/**
	 * 展示 底部视图
	 */
	public void showContent() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;

		contentView.setLayoutParams(lp);
	}

	/**
	 * 获取距离底部的外边距
	 */
	public int getBottomMargin() {
		// Reads the margin of the inner content view, which setBottomMargin writes, not of the
		// footer itself.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentView.getLayoutParams();
		return lp.bottomMargin;
	}

	/**
	 * 设置距离底部的外边距，负值忽略
	 *
	 * @param height
	 */
	public void setBottomMargin(int height) {
		// Negative values leave the current margin unchanged.
		if (height < 0)
			return;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentView.getLayoutParams();
		lp.bottomMargin = height;
		contentView.setLayoutParams(lp);
	}

	/**
	 * 设置底部加载视图的状态：1 准备，2 加载中，其他 普通
	 * @param state
	 */
	public void setState(int state) {
		// Both views are hidden first so that only the branch below shows one; INVISIBLE keeps
		// their space, so the footer height stays the same across states.
		hintView.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.INVISIBLE);
		if (state == 1) {
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_ready);
		} else if (state == 2) {
			progressView.setVisibility(View.VISIBLE);
		} else {
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_normal);
		}
	}
}

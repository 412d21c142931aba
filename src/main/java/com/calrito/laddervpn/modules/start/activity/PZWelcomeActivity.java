/*
 * Welcome pager screen. onPuzzCreate builds fresh animations and stores this instance in a static
 * field. initData then builds one slide page per entry in the pipe-separated keyword text, each
 * with a styled title and a hidden content line. initView adds one dot per slide and registers a
 * PageChangeListener. The package-visible lists and animation fields are shared with
 * PageChangeListener, AnimationEndListener and TextAnimationListener, which switch the dots and
 * play the title animation and then the content animation. The login and register buttons open
 * those screens through the navigator.
 */
package com.calrito.laddervpn.modules.start.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.modules.connect.activity.PZConnectActivity;
import com.calrito.laddervpn.ui.animate.AnimationUtil;
import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.ui.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

@ContentView(id = R.layout.calrito_act_welcome)
public class PZWelcomeActivity extends PuzzActivity {

       @FindView(click = "register", id = R.id.register_btn)
        private Button registerBtn;
        @FindView(click = "login", id = R.id.login_btn)
        private Button loginBtn;

        /**
         * Package-visible so that the listeners can read it. PageChangeListener replaces both
         * animations with new instances on every page change.
         */
        Animation scaleAphaAnim;//缩放动画
        Animation transLateAlphaAnim;//平移动画

        @FindView(id = R.id.viewpager)
        private ViewPager viewPager;
        @FindView(id = R.id.points_view)
        LinearLayout points_view;

        /**
         * Set to the most recent instance in onPuzzCreate.
         */
        private static PZWelcomeActivity context;
        /* 小点图片列表 */
        List<ImageView> imageViews = new ArrayList<ImageView>();
        List<TextView> titleViews = new ArrayList<TextView>();
        /**
         * Holds each slide's content text in slide order. The animation listeners reveal these by
         * position.
         */
        List<TextView> contentViews = new ArrayList<TextView>();
        List<View> viewList;

        private String[] keywords;
        /**
         * Created when the instance is initialized, but attached to the pager only at the end of
         * onPuzzCreate, after the pages and dots exist.
         */
        PagerAdapter pagerAdapter = new WelcomePagerAdapter(this);

        /**
         * The context is cast to Activity, so it must be one. A null dialog is skipped, and a
         * non-null one is dismissed after the activity is finished.
         */
        public static void gotoMainActivity(Context context, LoadingDialog dialog) {//静态方法可以通过PZWelcomeActivity.gotoMainActivity();直接访问
            Intent intent = new Intent(context, PZConnectActivity.class);
            context.startActivity(intent);
            ((Activity) context).finish();
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /**
         * The context is cast to Activity to finish it, so an Activity is required here as well.
         */
        private void gotoSplashActivity(Context context) {
            Intent intent = new Intent(context, PZSplashActivity.class);
            context.startActivity(intent);
            ((Activity) context).finish();
        }

        /*
         设置主标题样式
         WELCOME_TITLE_i 以 | 分隔，首段为样式编号(0-3)，其余为文字片段
        */
        private void initData() {
            // The pipe is escaped because split takes a regex. The number of segments sets how
            // many slides, dots and WELCOME_TITLE_i keys are used; for example, a|b|c gives three
            // slides that read WELCOME_TITLE_0 through WELCOME_TITLE_2.
            keywords = PZLang.forKey("WELCOME_KEYWORD").split("\\|");//将描述内容切割

            viewList = new ArrayList<View>();
            for (int i = 0; i < keywords.length; i++) {
                View view = View.inflate(this, R.layout.calrito_act_welcome_slide_page, null);
                TextView titleView = (TextView) view.findViewById(R.id.slide_title);
                TextView contentView = (TextView) view.findViewById(R.id.slide_content);

                // The first segment picks the style. Styles 0, 2 and 3 read five segments and
                // style 1 reads four, and any other first segment leaves the title unset. For
                // example, 1|Go |fast|now renders Go followed by fast in the accent colour, then a
                // line break and now. Styles 0 and 2 build the same markup, while style 3 colours
                // the second and fourth segments instead.
                String titles[] = PZLang.forKey("WELCOME_TITLE_" + i).split("\\|");
                 
                if (titles[0].equalsIgnoreCase("0")) {
                    titleView.setText(Html.fromHtml(titles[1] + "<font color=\"#cc7130\">" + titles[2] + "</font>" + "<br/>" + titles[3] + "<font color=\"#cc7130\">" + titles[4] + "</font>"));
                } else if (titles[0].equalsIgnoreCase("1")) {
                    titleView.setText(Html.fromHtml(titles[1] + "<font color=\"#cc7130\">" + titles[2] + "</font>" + "<br/>" + titles[3]));
                } else if (titles[0].equalsIgnoreCase("2")) {
                    titleView.setText(Html.fromHtml(titles[1] + "<font color=\"#cc7130\">" + titles[2] + "</font>" + "<br/>" + titles[3] + "<font color=\"#cc7130\">" + titles[4] + "</font>"));
                } else if (titles[0].equalsIgnoreCase("3")) {
                    titleView.setText(Html.fromHtml("<font color=\"#cc7130\">" + titles[1] + "</font>" + titles[2] + "<br/>" + "<font color=\"#cc7130\">" + titles[3] + "</font>" + titles[4]));
                }

                contentView.setText(keywords[i]);
                // The content stays hidden until its title animation ends, when a listener reveals
                // it.
                contentView.setVisibility(View.INVISIBLE);

                // All three lists must be filled before any animation starts, because the
                // listeners look entries up by index.
                titleViews.add(titleView);//注意：这些集合必须在启用动画前完成添加操作，否则会无法获取
                contentViews.add(contentView);
                viewList.add(view);//将要分页显示的view装入数组中

                // Only the first slide animates here; later slides are started by
                // PageChangeListener when selected. The listener is attached in the same call,
                // before the view draws, so the end callback still reaches it.
                if (i == 0) {
                    titleView.startAnimation(transLateAlphaAnim);
                    transLateAlphaAnim.setAnimationListener(new TextAnimationListener(this, contentView));
                }
            }
        }

        private void initView() {
            viewPager.setOffscreenPageLimit(0);
            for (int i = 0; i < keywords.length; i++) {
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The margins are in pixels, 15 on each side of every dot.
                pointParams.setMargins(15, 0, 15, 0);
                imageView.setLayoutParams(pointParams);
                // The first dot starts large to match page 0, which the pager shows first.
                if (i == 0) {
                    imageView.setImageResource(R.mipmap.sliderpage_bigdot);
                } else {
                    imageView.setImageResource(R.mipmap.sliderpage_smalldot);
                }
                points_view.addView(imageView);
                imageViews.add(imageView);
            }

            viewPager.addOnPageChangeListener(new PageChangeListener(this));
        }

        @Override
        public void onPuzzCreate(Bundle savedInstanceState) {
            scaleAphaAnim = AnimationUtil.getScaleAphaAnim();
            transLateAlphaAnim = AnimationUtil.getTransLateAlphaAnim();

            context = this;

            initData();
            initView();
            // The adapter is set last, so the pager receives its pages only after viewList and the
            // dots have been built.
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            viewPager.setAdapter(pagerAdapter);
        }

        public void login(View v) {
            Navigator.INSTANCE.toLogin(this);
        }

        public void register(View v) {
            Navigator.INSTANCE.toRegister(this);
        }
}

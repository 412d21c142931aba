/*
 * Main connection screen: it binds to LadderVPNService while started, receives status through the
 * callback interface and shows it on the connect button. A connect click either stops the bound
 * service or asks the system for VPN consent. Once consent is given, the service starts only if
 * the current user's plan is active and unexpired. The mode button switches between on-demand and
 * global through a confirmation dialog, and that dialog's listener stores the new mode and
 * restarts the connection. SwitchModeListener and VpnServiceConnection read and write this
 * activity's fields directly, including connected, vpnService and ondemand.
 */
package com.calrito.laddervpn.modules.connect.activity;

import com.calrito.lib.framework.event.Events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.application.Navigator;
import com.calrito.laddervpn.constant.PZKey;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.core.LadderVPNService;
import com.calrito.laddervpn.core.LadderVPNServiceCallback;
import com.calrito.laddervpn.core.log.PZLogger;
import com.calrito.laddervpn.dto.ParamDto;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.laddervpn.event.UpdateVersionEvent;
import com.calrito.laddervpn.ui.view.dialog.SystemDialog;
import com.calrito.laddervpn.ui.view.dialog.UpdateVersionDialog;
import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.kit.network.PuzzNetworkService;
import com.calrito.lib.util.PZRes;
import com.calrito.lib.util.StringUtil;

@ContentView(id = R.layout.calrito_act_connect)
public class PZConnectActivity extends PuzzActivity implements LadderVPNServiceCallback {

    @FindView(id = R.id.announce)
    private TextView announceView;

    @FindView(id = R.id.user_email)
    private TextView emailView;

    @FindView(id = R.id.left_days)
    private TextView daysView;

    @FindView(id = R.id.current_location)
    private ImageView currentFlag;

    @FindView(id = R.id.servers_btn, click = "goServers")
    private ImageView serverBtn;

    @FindView(id = R.id.mode_btn, click = "switchMode")
    private ImageView modeBtn;
    
    @FindView(id = R.id.mode_btn_txt)
    TextView mode_btn_txt;

    /**
     * Set by VpnServiceConnection once binding completes and cleared on disconnect, so it is null
     * before the first connection and after the service goes away.
     */
    LadderVPNService vpnService = null;

    @FindView(id = R.id.buy_btn, click = "goPlans")
    private Button plansBtn;

    @FindView(id = R.id.setting_btn, click = "goSetting")
    private Button settingBtn;

    @FindView(id = R.id.connect_btn, click = "connect")
    public ImageView connectBtn;
    
    /**
     * Request code for the system VPN consent screen, matched again in onActivityResult.
     */
    public final int SS_REQUEST_CODE_CONNECT = 0;
    /**
     * Mirrors the button state; only changeConnectStatus writes it, and connect uses it to choose
     * between stopping and starting.
     */
    public boolean connected = false;
    /**
     * Stored mode value: "1" (any case) means on-demand, anything else means global; reread from
     * storage on each start.
     */
    String ondemand;
    /**
     * Becomes true only when the launching intent carries a ParamDto whose doit flag is true.
     */
    public boolean needstop = false;
    boolean isServiceBound = false;

    @Override
    public void onPuzzCreate(Bundle bundle) {
        Bundle extras = getIntent().getExtras();
        // With no extras or no key, needstop stays false; when the key is present, the extra is
        // cast to ParamDto.
        if(extras == null || !extras.containsKey("KEY_LOCAL_INTENT_DATA")) {
            needstop = false;
        } else {
            ParamDto paramDto = ((ParamDto)extras.getSerializable("KEY_LOCAL_INTENT_DATA"));
                if(paramDto.getDoit()) {
                    needstop = true;
                }
        }
        ondemand = PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND");
        if("1".equalsIgnoreCase(ondemand)) {
            mode_btn_txt.setText(PZLang.forKey("CONNECT_ONDEMAND"));
        } else {
            mode_btn_txt.setText(PZLang.forKey("CONNECT_GLOBAL"));
        }

        // A stored version_debug of "1" hides the plans button.
        if("1".equalsIgnoreCase(PZKey.valueForKey("version_debug"))) {
            plansBtn.setVisibility(View.GONE);
        } else {
            plansBtn.setVisibility(View.VISIBLE);
        }

        UserDto currentUser =  LadderDataMgr.getCurrentUser();
		connectBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.calrito_round_btn));
		serverBtn.setBackground(PZRes.getDrawable( R.drawable.calrito_round_btn_small));
		modeBtn.setBackground(PZRes.getDrawable( R.drawable.calrito_round_btn_small));
		
		announceView.setText(PZKey.valueForKey("announcement"));
		// Each user field is filled only when present, so a missing email, plan or docker leaves
		// the layout's default for that view.
		if(currentUser != null) {
			if(!StringUtil.isNullOrEmpty(currentUser.getEmail())) {
			    emailView.setText(currentUser.getEmail());
			}
			if(currentUser.getUserplan() != null) {
			    daysView.setText(currentUser.getUserplan().getLeft_days_desc());
			}
			if(currentUser.getDocker_1() != null) {
				PuzzNetworkService.instance(this).load(currentUser.getDocker_1().getLocation_icon()).skipMemoryCache().into(currentFlag);
			}	
		}
		
		// A non-empty update URL dispatches the event handled by onEvent.
		if(!StringUtil.isNullOrEmpty(PZKey.valueForKey("lastest_version_url"))) {
			Events.get().dispatch(new UpdateVersionEvent());
		}
    }

    public void goPlans(View v) {
        Navigator.INSTANCE.toPlan(this);
    }

    public void goServers(View v) {
        Navigator.INSTANCE.toServer(this);
    }

    public void goSetting(View v) {
        Navigator.INSTANCE.toSetting(this);
    }
    
    final void startSvc() {
        // prepare returns a consent intent when the user has not yet approved this app as the VPN,
        // or null when approval already exists.
        Intent in = VpnService.prepare(this);

        if (in != null) {
            startActivityForResult(in, SS_REQUEST_CODE_CONNECT);
        } else {
            // Already approved: call onActivityResult directly so both paths meet at the plan
            // check.
            onActivityResult(SS_REQUEST_CODE_CONNECT, Activity.RESULT_OK,
                    null);
        }
    }

    private void stopSvc() {
        PZLogger.info("Going to stop vpn service");
        // Stops through the bound instance, so it relies on onServiceConnected having set
        // vpnService.
        vpnService.onDestroy();
    }

    public void connect(View ign) {
        PZLogger.info("User click connect button");
        if (connected) {
            stopSvc();
        } else {
            startSvc();

        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Other request codes and a declined consent screen are ignored.
        if (request == SS_REQUEST_CODE_CONNECT && result == RESULT_OK) {
            PZLogger.info("PZConnectActivity onActivityResult called");
            try {
            UserDto user = LadderDataMgr.getCurrentUser();
            // The end time must be strictly later than now: with end_time 100 and current time 100
            // the plan counts as expired and the error is shown.
            if (user != null && user.getUserplan() != null && user.getUserplan().getIsactive() && user.getUserplan().getEnd_time() > LadderDataMgr.getCurrentTime()) {
                startService(new Intent(this, LadderVPNService.class));
            } else {
                stopSvc();
                Navigator.INSTANCE.showError(PZLang.forKey("PLAN_OUT_DATE"));
            }
            } catch (Exception e) {
                PZLogger.info("PZConnectActivity onActivityResult startService Exception %s", e.getMessage());
            }
        }
    }

    public void changeConnectStatus(boolean connect) {
        if (connect) {
            connectBtn.setImageResource(R.drawable.calrito_round_btn_connected);
        } else {
            connectBtn.setImageResource(R.drawable.calrito_round_btn);
        }
        connected = connect;
    }

    @Override
    public void onServiceStatusChanged(final PZKey.VPNStatus state) {
        // The service may report from any thread; posting to the UI thread keeps the view changes
        // there.
        runOnUiThread(() -> updateUI(state));
    }
    
    @Override
    public void onStart() {
    	 PZLogger.info("PZConnectActivity onStart called");
        super.onStart();
        ondemand = PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND");
        // Binding in onStart and unbinding in onStop, together with event registration, means
        // status and update events are handled only while the screen is started.
        bindService();
        Events.get().register(this);
    }
    
    @Override
    public void onStop() {
    	PZLogger.info("PZConnectActivity onStop called");
        super.onStop();
        // The callback is cleared before unbinding so the service stops calling into this stopped
        // screen.
        if (vpnService != null)
            vpnService.setCallback(null);
        unbindService();
        Events.get().unregister(this);
    }

    /**
     * Subscribed while started: an update link posts this, and the update dialog opens.
     */
    public void onEvent(UpdateVersionEvent event) {
        new UpdateVersionDialog(this).show();
    }
    
    private void bindService() {
    	PZLogger.info("ConnectActivity bind VPNService");
        Intent intent = new Intent(this, LadderVPNService.class);
        intent.setAction("com.calrito.laddervpn.service.BIND");
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
    	PZLogger.info("ConnectActivity unbind VPNService");
        unbindService(connection);
    }
    
    /**
     * VpnServiceConnection writes vpnService and isServiceBound back into this activity.
     */
    private ServiceConnection connection = new VpnServiceConnection(this);
	
    
    /**
     * Only RUNNING and STOPPED change the screen, and any other status leaves the button as it is;
     * RUNNING also hides the loading wheel shown by SwitchModeListener.
     */
    final void updateUI(PZKey.VPNStatus s) {
		if (s == PZKey.VPNStatus.RUNNING) {
			hideLoaddingWheel();
			changeConnectStatus(true);
	    	PZLogger.info("vpnService onStatusChanged CONNECTED" + s);
        } 
        if (s == PZKey.VPNStatus.STOPPED) {
        	changeConnectStatus(false);
	    	PZLogger.info("vpnService onStatusChanged STOPPED" + s);
        }
	}
    
    public void switchMode(View v) {
    	PZLogger.info("User click, switchMode");
    	
    	String msg = "";

    	// The message names the mode being switched to: if the current mode is on-demand, the
    	// dialog announces global, and the reverse.
    	if ("1".equalsIgnoreCase(ondemand)) {
    		msg =  PZLang.forKey("CHANGED_TO_GLOBAL_MODE");
        } else {
        	msg =  PZLang.forKey("CHANGED_TO_ONDEMAND_MODE");
        }
    	
    	// A live connection is stopped first; the dialog's listener starts the service again
    	// afterwards.
    	if (connected) {
            stopSvc();
        }
    	
    	SystemDialog dlg = new SystemDialog(this, msg);
    	dlg.buttonClick(new SwitchModeListener(this));
    	dlg.show();
	}
    
}

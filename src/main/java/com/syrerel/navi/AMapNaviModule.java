/*
 * Runs a voice-guided driving navigation session. It asks for a destination by speech, recognizes
 * the reply, searches points of interest in the user's city, picks one, calculates a driving route
 * and opens the emulator activity, then speaks guidance text along the way. One shared instance
 * holds the session step in mState. speak sets that step before speech starts, and the TTS
 * completion callback reads it to decide whether to listen, exit or carry on. Location results
 * arrive as locHandler messages, and a search asked for before the location is known waits in
 * STATE_WAITING_LOC. startNavi must run first, because it sets the context, dialog handler and
 * helper used everywhere else.
 */
package com.syrerel.navi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.syrerel.UIEventHandler;
import com.syrerel.DialogHandler;
import com.syrerel.FlowHandler;
import com.syrerel.UIMessageHelper;
import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.module.ASRModule;
import com.syrerel.module.TTSModule;
import com.syrerel.util.AIErrorConverter;
import com.syrerel.util.EnhanStatsEventUtils;
import com.syrerel.util.StatisticsEventUtils;
import com.syrerel.util.UsageStorage;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.export.listeners.AITTSListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.List;

public class AMapNaviModule implements AMapNaviListener, PoiSearch.OnPoiSearchListener {
	private final String TAG = "AMapNaviModule";
	
	/**
	 * Return codes of calculateDriverRoute, checked by calculateRoute.
	 */
	private static final int CALCULATEERROR = 1;
	private static final int CALCULATESUCCESS = 2;	
	
	private AMapNavi mAmapNavi;

	private DialogHandler mDialogHandler;

	private static AMapNaviModule mNaviModule = null;
	/**
	 * Written by speak and stopNaviModule; read by the TTS completion callback, locHandler and
	 * onGetNavigationText to choose the next step.
	 */
	private AMapNaviModuleState mState = AMapNaviModuleState.STATE_IDLE;

	private AINaviHelper naviHelper;
	private NaviLatLng mStartPoint = new NaviLatLng();
	private NaviLatLng mEndPoint = new NaviLatLng();

	private Context mContext;
	private TTSModule ttsModule;
	private NaviTTSListenerImpl ttsListener;
	private ASRModule mASRModule;
	/**
	 * True until the first guidance text is spoken, so only that one is prefixed with the
	 * destination title; startNavi resets it.
	 */
	boolean isFirst = true;
	PoiItem destPoi;
	/**
	 * Kept so onPoiSearched can drop results whose query is not equal to the latest one.
	 */
	PoiSearch.Query query;
	private String mDest;
	
	/**
	 * Indexed by the stored drive-mode preference in getDriveMode.
	 */
	public static int[] mAMapNaviModeArray ={
		AMapNavi.DrivingDefault,		
		AMapNavi.DrivingSaveMoney,
		AMapNavi.DrivingShortDistance,					
		AMapNavi.DrivingNoExpressways,
		AMapNavi.DrivingFastestTime,
		AMapNavi.DrivingAvoidCongestion			
	};
	
	private JSONResultParser resultJsonParser = null;

	/**
	 * Built by the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * first calls getInstance.
	 */
	static Handler locHandler;
	
	public static synchronized AMapNaviModule getInstance() {
		if (mNaviModule == null) {
			mNaviModule = new AMapNaviModule();
		}

		return mNaviModule;
	}

	public enum AMapNaviModuleState {
		STATE_IDLE, STATE_TTS_NAVI_ASK_DEST, STATE_TTS_NAVI_INPUT_DEST, STATE_TTS_NAVI_CONFIRM_DEST, STATE_WAITING_LOC, STATE_NAVI_START, STATE_NAVI_ONGOING, STATE_FINISH, STATE_ERROR
	};

	private AMapNaviModule() {
		locHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					// location failed
					speak("不能定位您的位置，请检查是否允许了位置信息权限", null, AMapNaviModuleState.STATE_ERROR);	
					break;
				case 4:
					// location available
					if(mState == AMapNaviModuleState.STATE_WAITING_LOC){
						// Reruns the search that doSearchQuery put on hold, using the destination
						// it saved.
						doSearchQuery(mDest);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Resets all per-session fields; the end point is filled in by onPoiSearched and the start
	 * point by calculateRoute. The location lookup starts before the prompt, so it can finish
	 * while the user is still answering.
	 */
	public void startNavi(Context ctx, FlowHandler handler) {
		mContext = ctx;
		mDialogHandler = (DialogHandler) handler.getmLogicHandler();

		mState = AMapNaviModuleState.STATE_IDLE;
		isFirst = true;
		destPoi = null;
		mStartPoint = null;
		mEndPoint = null;
		mDest = null;
		
		naviHelper = new AINaviHelper(mContext, locHandler);
		
		naviHelper.findmyLocation();

		initNaviTtsEngine(mContext, mDialogHandler);
		initASRModule(mContext);

		// Speaking in STATE_TTS_NAVI_ASK_DEST makes the TTS completion callback start recognition.
		speak("请说终点", 
				null,AMapNaviModuleState.STATE_TTS_NAVI_ASK_DEST);
		initMapAndNavi();
		
	}

	/**
	 * Engine id 3 is used for every ASR call; the module is built only once until
	 * destroyNaviEngines sets it to null.
	 */
	private void initASRModule(Context ctx) {
		if (mASRModule == null) {
			mASRModule = ASRModule.getInstance(ctx);
			mASRModule.initASR(3,
					new AICloudASRListenerImpl());
		}
	}
	
	private void startASR() {
		// The UI start event is sent only when startASR returns 0.
		if (mASRModule.startASR(3) == 0) {
			UIMessageHelper
			.getInstance()
			.sendUIEvent(UIEventHandler.MSG_UIEVENT_ASR_START, null);
		}
	}

	private void stopASR() {
		if (mASRModule != null) {
			mASRModule.stopASR();
		}
	}
	
	private void cancelASR() {
		if (mASRModule != null) {
			mASRModule.cancelASR();
		}
	}

	/**
	 * Guarded on ttsListener, which destroyNaviEngines clears, so the next session builds a new
	 * TTS setup with engine id 4.
	 */
	private void initNaviTtsEngine(Context context, DialogHandler handler) {
		if (ttsListener == null) {
			mDialogHandler = handler;
			ttsModule = TTSModule.getInstance(context,
					handler.getLooper());
			ttsListener = new NaviTTSListenerImpl();
			ttsModule.initTTS(4, ttsListener);
		}
	}

	/**
	 * The state changes even when ttsModule is null; in that case no completion callback comes, so
	 * the flow does not move on.
	 */
	private void speak(String refText, Object transferParam, AMapNaviModuleState state) {
		mState = state;
		AILog.d(TAG, "navi tts:" + refText + ",state=" + mState);

		UIMessageHelper.getInstance().sendInfoToDebugView(mContext,
				"speak:" + refText + ",state=" + mState);
		UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_TTS_START, refText);
		
		if (ttsModule != null) {
			ttsModule.speak(4, refText, transferParam);
		}
	}
	
	private void initMapAndNavi() {
		// Gets the navigation object once and registers this class, so route and guidance
		// callbacks arrive here.
		if(mAmapNavi == null) {
			mAmapNavi = AMapNavi.getInstance(mContext);
			AILog.d(TAG, "mAmapNavi:"+mAmapNavi+" ,Context:"+mContext);
			if(mAmapNavi == null){
				try {
					throw new Exception("init AmapNavi failed!!! mAmapNavi="+mAmapNavi);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mAmapNavi.setAMapNaviListener(this);
		}
	}
	
	@Override
	public void onArriveDestination() {
		speak("到达目的地",null, AMapNaviModuleState.STATE_FINISH);
	}

	@Override
	public void onArrivedWayPoint(int arg0) {
		
	}

	@Override
	public void onCalculateRouteFailure(int errorInfo) {
		speak("路径计算失败，请检查网络或重试",null, AMapNaviModuleState.STATE_ERROR);

	}

	@Override
	public void onCalculateRouteSuccess() {
		// Records the success in the statistics and usage counters, then opens the emulator; the
		// new-task flag lets a non-Activity context start it.
		StatisticsEventUtils.taskSuccess(mContext,
				StatisticsEventUtils.TASK.TASK_NAV, -1);
		EnhanStatsEventUtils.naviFun(mContext, "suc");
		
		UsageStorage.instance(mContext).incNaviCnt();
		
		Intent standIntent = new Intent(mContext, NaviEmulatorActivity.class);
		standIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(standIntent);
		
	}

	@Override
	public void onEndEmulatorNavi() {
		speak("导航结束",null,AMapNaviModuleState.STATE_FINISH);	
	}
	
	@Override
	public void onGetNavigationText(int type, String text) {
		// destPoi was set by onPoiSearched before the route was calculated.
		if(isFirst){
			speak("导航到"+destPoi.getTitle()+", "+text,null,AMapNaviModuleState.STATE_NAVI_START);	
			isFirst= false;
		}else{
			// After exitNavi or stopNaviModule has set STATE_IDLE, later guidance text is not
			// spoken.
			if(mState != AMapNaviModuleState.STATE_IDLE)
				speak(text,null,AMapNaviModuleState.STATE_NAVI_ONGOING);	
		}
	}
	@Override
	public void onInitNaviFailure() {		
	}

	@Override
	public void onInitNaviSuccess() {
	}
	
	@Override
	public void onLocationChange(AMapNaviLocation loc) {

	}

	@Override
	public void onReCalculateRouteForTrafficJam() {
		speak("前方路线拥堵，路线重新规划", null,AMapNaviModuleState.STATE_NAVI_ONGOING);
	}

	@Override
	public void onReCalculateRouteForYaw() {
		speak("您已偏航", null,AMapNaviModuleState.STATE_NAVI_ONGOING);

	}
	
	@Override
	public void onStartNavi(int arg0) {
	}

	@Override
	public void onTrafficStatusUpdate() {
	}
	
	@Override
	public void onGpsOpenStatus(boolean arg0) {
		
	}

	/**
	 * Saves the destination so locHandler can rerun the search. Otherwise it asks for the first
	 * page of up to 5 results in the user's city, and the answer comes back asynchronously in
	 * onPoiSearched.
	 */
	protected void doSearchQuery(String dest) {
		mDest = dest;
		
		// location is still being determined
		if(naviHelper.getLoctionState() == 2){
			mState = AMapNaviModuleState.STATE_WAITING_LOC;
			AILog.i(TAG, "doSearchQuery(), waiting for my location info");
			
			return;
		}
		
		query = new PoiSearch.Query(mDest, "", naviHelper.getMyLocation().getCity());
		
		query.setPageSize(5);
		query.setPageNum(0);

		PoiSearch poiSearch = new PoiSearch(mContext, query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail itemDetail, int rCode) {
		
	}
	
	private void processPoiSearchResult() {

	}

	/**
	 * Picks the destination in stages. A single result is used as it is. Otherwise the first title
	 * that equals the spoken text, after its parenthesized part is removed, is used. Otherwise
	 * results close to one another are merged and the user is asked again if more than one is
	 * left.
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		String destStr = "";
		try{
			if ( result == null || result.getPois() == null || result.getPois().size() == 0) {
				speak("请重说终点", null, AMapNaviModuleState.STATE_TTS_NAVI_ASK_DEST);
				return;
			}
			
			 if (rCode == 0) {		
			 	if (result != null && result.getQuery() != null) {// 搜索poi的结果
			 		// Results for an older query are ignored silently, with no prompt.
			 		if (result.getQuery().equals(query)) {// 是否是同一条
			 			List<PoiItem> poiItems = result.getPois();
			 			if(poiItems.size() == 1){
			 				destPoi = poiItems.get(0);
			 			}else{
			 				//从中匹配出和输入匹配的（加上括号的后面的和query不做匹配）和周边距离小于500米的归为一类
			 				for(int i =0;i<poiItems.size();i++){
			 					PoiItem item = poiItems.get(i);
			 					destStr += item.getTitle()+"\n";
			 					AILog.e("", "query:"+query.getQueryString()+" \t "+item.getTitle()+" "+item.getLatLonPoint().toString()+" "+item.getPoiId());
			 					// The greedy pattern removes everything from the first "(" to the
			 					// last ")": "A(b)C(d)" becomes "A".
			 					String title =item.getTitle().replaceAll("\\(.*\\)", ""); //处理 XX(有多个公汽车站) 这种情况
			 					if(title.equals(query.getQueryString())){
			 						destPoi = item;
			 						break;
			 					}						
			 				}	 				
			 				
			 				// For each item i, later items within 500 m of it are removed, and j
			 				// is stepped back so the item that shifts into slot j is checked too.
			 				// For example, if items 1 and 2 both lie within 500 m of item 0, only
			 				// item 0 is left and it becomes the destination.
			 				if(destPoi == null){	
			 					int len = poiItems.size();
			 					for(int i =0;i<len;i++){
			 						LatLng p1 = new LatLng(poiItems.get(i).getLatLonPoint().getLatitude(),poiItems.get(i).getLatLonPoint().getLongitude());
			 						for(int j = i+1;j<len;j++){
			 							LatLng p2 = new LatLng(poiItems.get(j).getLatLonPoint().getLatitude(),poiItems.get(j).getLatLonPoint().getLongitude());			
			 							float distance = AMapUtils.calculateLineDistance(p1, p2);
			 							if(distance<500){
			 								AILog.e(TAG,"合并：距离:"+distance+" : "+poiItems.get(i).getTitle()+" "+poiItems.get(j).getTitle());
			 								poiItems.remove(j);
			 								len--;
			 								j--;
			 								AILog.e(TAG,"len:"+len+", i:"+i+", j:"+j+", poiItems.size:"+poiItems.size());
			 							}
			 						}
			 					}
			 					
			 					AILog.e(TAG,"poiItems.size:"+poiItems.size());
			 					if(poiItems.size() == 1){
			 						destPoi = poiItems.get(0);
			 					}else{
			 						String prompt ="找到多个终点，您说的是哪个：";
			 						for(int i = 0;i<poiItems.size();i++){
			 							prompt += poiItems.get(i).getTitle().replaceAll("\\(.*\\)", "")+" 。 ";
			 						}
			 						// destPoi stays null here, so no route is calculated; the
			 						// reply to this prompt starts a new search.
			 						speak(prompt,null,AMapNaviModuleState.STATE_TTS_NAVI_ASK_DEST);	 
			 					}
			 				}
			 			}
			 			if (destPoi != null) {
			 				mEndPoint = new NaviLatLng(destPoi.getLatLonPoint().getLatitude(), destPoi.getLatLonPoint().getLongitude());
			 				calculateRoute();
			 			}
			 		}
			 	}
			 } else {
				speak("请重说终点", null, AMapNaviModuleState.STATE_TTS_NAVI_ASK_DEST);
			 }			
		}catch(Exception ex){
			ex.printStackTrace();
			speak("请重说终点", null, AMapNaviModuleState.STATE_TTS_NAVI_ASK_DEST);
		}
		
	}
	
	/**
	 * The start point is the helper's location at the moment of the call.
	 */
	private void calculateRoute(){		
		mStartPoint = new NaviLatLng(naviHelper.getMyLocation().getLatitude(),naviHelper.getMyLocation().getLongitude());
		AILog.e(TAG, "from "+mStartPoint.toString()+" to "+mEndPoint.toString());
		
		int rtn =calculateDriverRoute();		
		// Success needs no action here, because the outcome arrives later in
		// onCalculateRouteSuccess or onCalculateRouteFailure.
		if(rtn == CALCULATEERROR){
			speak("请重说终点", null, AMapNaviModuleState.STATE_TTS_NAVI_ASK_DEST);
			
		}else if(rtn == CALCULATESUCCESS){
			
		}
	}
			
	private int calculateDriverRoute() {
		int rtn = CALCULATESUCCESS;
		List<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
		List<NaviLatLng> mWayPoints = new ArrayList<NaviLatLng>();
		List<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
		int driveMode = getDriveMode();
		mStartPoints.add(mStartPoint);
		mEndPoints.add(mEndPoint);
		// One start point, one end point and no way points; a false return means the request was
		// not accepted.
		if (!mAmapNavi.calculateDriveRoute(mStartPoints,
				mEndPoints, mWayPoints, driveMode)) {
			rtn = CALCULATEERROR;
		}
		return rtn;
	}
	
	/**
	 * For example, a stored index of 7 is past the end and falls back to 0, giving DrivingDefault,
	 * while index 2 gives DrivingShortDistance.
	 */
	private int  getDriveMode(){
		int modeIndex = PrefHelper.getAMapDriveMode(mContext);
		
		if(modeIndex>mAMapNaviModeArray.length-1)
			modeIndex = 0;
		
		return mAMapNaviModeArray[modeIndex];
	}
	
	/**
	 * Setting the modules to null lets initASRModule and initNaviTtsEngine build new ones on the
	 * next startNavi.
	 */
	public void destroyNaviEngines() {
		stopNaviModule();

		if (ttsModule != null) {
			ttsModule.destroy(4);
			ttsModule = null;
			ttsListener = null;	
		}

		if (mASRModule != null) {
			mASRModule.destroyASR(3);
			mASRModule = null;
		}
	}

	/**
	 * Setting STATE_IDLE first stops later guidance from being spoken and makes exitNavi do
	 * nothing.
	 */
	private void stopNaviModule() {
		mState = AMapNaviModuleState.STATE_IDLE;
		if (ttsModule != null) {
			ttsModule.stop(4);
		}

		if (mASRModule != null) {
			mASRModule.stopASR();
		}
	}

	/**
	 * Acts only when the state is not idle, and destroyNaviEngines sets it to idle, so later calls
	 * do nothing. It tells the flow handler the interaction has ended and closes the emulator
	 * screen.
	 */
	public void exitNavi() {
		AILog.e(TAG, "exitNavinModuleAndgotoMainFlow:" + mState);
		if (mState != AMapNaviModuleState.STATE_IDLE) {
			cancelASR();
			destroyNaviEngines();// 导航完全退出后，需要销毁TTS，ASR等
			Message.obtain(mDialogHandler.getmFlowHandler(), FlowHandler.MSG_INTERACTION_EXIT).sendToTarget();

			if(NaviEmulatorActivity.instance!=null)
				NaviEmulatorActivity.instance.finish();
		}
	}
	
	public AMapNaviModuleState getNaviState() {
		return mState;
	}

	
	private class AICloudASRListenerImpl implements AIASRListener {

		@Override
		public void onInit(int status) {
			if (status == 0) {
				AILog.d(TAG,"初始化成功!");
			} else {
				AILog.d(TAG,"初始化失败!code:" + status);
			}
		}

		@Override
		public void onReadyForSpeech() {
			AILog.d(TAG, "请说话...");
		}

		@Override
		public void onBeginningOfSpeech() {
			AILog.d(TAG, "检测到说话");
		}

		@Override
		public void onEndOfSpeech() {
			AILog.d(TAG,"检测到语音停止，开始识别..."+"\n");
			UIMessageHelper.getInstance().sendUIEvent(
					UIEventHandler.MSG_UIEVENT_ASR_STOP, null);
		}

		@Override
		public void onRmsChanged(float rmsdB) {
			UIMessageHelper.getInstance().sendUIEvent(UIEventHandler.MSG_UIEVENT_ASR_VOLUME,rmsdB);
		}

		/**
		 * The error tip is spoken in STATE_ERROR, so when it finishes the TTS completion callback
		 * exits navigation.
		 */
		@Override
		public void onError(AIError error) {
			AILog.d(TAG, error.toString());

			String errorTips = AIErrorConverter.convertAIError(error.getErrId());

			speak(errorTips, null, AMapNaviModuleState.STATE_ERROR);

			Toast.makeText(mContext,	errorTips, Toast.LENGTH_SHORT).show();

			UIMessageHelper.getInstance().sendInfoToDebugView(
					mContext, "导航：" + error);
		}

		@Override
		public void onResults(AIResult results) {
			AILog.d(TAG, "results:" + results);
			// Only JSON results are handled. Empty text asks again, text containing "退出" ("exit")
			// exits, and anything else is searched as the destination.
			if(results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON){
				
				AILog.d(TAG, "results:" + results);
				resultJsonParser = new JSONResultParser(results.getResultObject().toString());
				
				String dest = resultJsonParser.getRec();
				
				if(TextUtils.isEmpty(dest)){
					speak("请重说终点", null, AMapNaviModuleState.STATE_TTS_NAVI_ASK_DEST);
				}else if (dest.contains("退出")) {
					exitNavi();
				}else {
					doSearchQuery(dest);
				}
			}
		}

		@Override
		public void onRecordReleased() {
			
		}
	}

	class NaviTTSListenerImpl implements AITTSListener {

		@Override
		public void onInit(int status) {
			AILog.d(TAG, "weixin tts init:" + status);
		}

		public NaviTTSListenerImpl() {
		}

		@Override
		public void onReady() {
			AILog.w(TAG, "onReady state=" + mState);
		}

		@Override
		public void onProgress(int currentTime, int totalTime,
				boolean isRefTextTTSFinished) {
		}

		/**
		 * STATE_TTS_NAVI_ASK_DEST starts listening, STATE_ERROR exits, STATE_FINISH closes the
		 * emulator screen and exits, and the other states only report that speech has ended.
		 */
		@Override
		public void onCompletion() {
			AILog.w(TAG, "onCompletion state=" + mState);

			UIMessageHelper.getInstance().sendUIEvent(
					UIEventHandler.MSG_UIEVENT_TTS_END, null);

			if (mState == AMapNaviModuleState.STATE_TTS_NAVI_ASK_DEST) {
				startASR();
			}
			
			if(mState != AMapNaviModuleState.STATE_NAVI_START){
				if(mState == AMapNaviModuleState.STATE_ERROR){
					exitNavi();
				}else if(mState == AMapNaviModuleState.STATE_FINISH){
					if(NaviEmulatorActivity.instance!=null)
						NaviEmulatorActivity.instance.finish();
					exitNavi();
				}
			}
		}

		/**
		 * A TTS error is handled as a completion, so the flow still moves on.
		 */
		@Override
		public void onError(AIError error) {
			AILog.d(TAG, "onError state=" + mState + "error= + "
					+ error);
			onCompletion();
		}
	}
}

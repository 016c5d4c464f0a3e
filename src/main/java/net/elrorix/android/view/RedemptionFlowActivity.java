/*
 * Runs the redemption flow as a sequence of fragments in one container, with this activity as the
 * controller that the fragments query and report to. The launch extras either carry
 * token-validation JSON, which is parsed into validatedToken and makes the flow start at a
 * confirmation step, or carry the offer fields directly, which makes it start at
 * RedemptionStartFragment. Fragments send Message codes to handleFragmentMessage, which picks the
 * next fragment class. transitToFragment then builds that fragment by reflection and pushes it
 * onto the back stack, and currentFragmentClass tracks what is showing. Once redemption or login
 * completes, bRedemtionFlowDone makes back navigation close the whole activity instead of stepping
 * back through fragments.
 */
package net.elrorix.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.elrorix.video.R;

import java.lang.reflect.Constructor;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.data.dao.GooglePlusHelper;
import net.elrorix.android.data.parser.ValidateTokenParser;
import net.elrorix.android.fragment.RedemptionConfirmationFragment;
import net.elrorix.android.fragment.RedemptionConfirmationLoginFragment;
import net.elrorix.android.fragment.RedemptionCongratulationFragment;
import net.elrorix.android.fragment.RedemptionFlowControllerInterface;
import net.elrorix.android.fragment.RedemptionFlowFragment;
import net.elrorix.android.fragment.RedemptionStartFragment;
import net.elrorix.android.model.flixmodel.Asset;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.model.flixmodel.ValidateTokenResult;
import net.elrorix.android.util.AppHandler;
import net.elrorix.android.util.utils.ElrorixVideoDeepLinkData;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;

import org.json.JSONObject;

public class RedemptionFlowActivity extends GoogleApiActivity implements RedemptionFlowControllerInterface, ElrorixOptionItemsResponseInterface {
	private String titleName;
	private String posterURL;
	/**
	 * These offer fields come from the extras only on the non-JSON path; on the JSON path
	 * offerGuid comes from the parsed token and the rest stay null.
	 */
	private String offerGuid;
	private String trailerURL;
	private String contentId;
	private String releaseDateString;
	private String vuduId;
	
	/**
	 * The token value is read from "token_value" on both launch paths and can be replaced later by
	 * a fragment through setToken.
	 */
	private String token;
	private boolean bCurrent;
	/**
	 * Shared state that fragments set and read through the controller interface; it takes
	 * precedence over the launch extras in getTitleName and getPosterURL.
	 */
	private ContentLocker redeemedContent;
	private ValidateTokenResult validatedToken;
	
	/**
	 * Request codes for starting confirmation activities for a result.
	 */
	public static final int CONFIRM_REDEMPTION_REQUEST_OPTIN = 1292;
	public static final int CONFIRM_REDEMPTION_REQUEST = 1293;
	
	/**
	 * Message what values sent by fragments to handleFragmentMessage; each one is only acted on
	 * for the fragment type checked there.
	 */
	public static final int REDEMPTION_BACK = 129083;
	public static final int REDEMPTION_MORE = 129087;	
	public static final int REDEMPTION_DONE = 129085;
	public static final int REDEMPTION_DONE_COLLECTION = 129088;
	public static final int REDEMPTION_DONE_TDS = 129089;
	public static final int REDEMPTION_DONE_WATCH_NOW = 129090;
	public static final int REDEMPTION_LOGGED_IN = 129091;
	
	View containerView;
	/**
	 * Tracks the class of the fragment on screen so transitToFragment can skip a repeat of the
	 * same step. onBackPressed keeps it in sync after a pop, and the help menu uses it as context.
	 */
	private Class<?> currentFragmentClass = null;
	private int confirmRedemmOption;
	private boolean bOptInSelected;
	
	//order of the fragments in the redemption flow
 	@SuppressWarnings("rawtypes")
	private static Class[] fragmentOrder = {RedemptionStartFragment.class};

	/**
	 * Once true, back navigation no longer pops fragments and instead closes the activity.
	 */
	private boolean bRedemtionFlowDone= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.redemption_flow_main_layout);
        containerView = (View) findViewById(R.id.redemption_flow_container);
            
        Intent startIntent = getIntent();
        Bundle bundle = startIntent.getExtras();
        if (bundle != null) {
        	String validateResult = bundle.getString("JSON_STRING");
        	this.titleName = bundle.getString("name");
			this.posterURL = bundle.getString("poster_url");
			this.vuduId = bundle.getString("vudu_id");
			// A non-empty JSON string selects the token path; if parsing throws, validatedToken
			// stays unset and onStart falls through to the start fragment.
			if (!StringHelper.isEmpty(validateResult)) {
				try {
					JSONObject resp = new JSONObject(validateResult);
					ValidateTokenParser parser = new ValidateTokenParser();
					validatedToken = parser.parse(resp);
					this.offerGuid = validatedToken.guid;
					this.bCurrent = validatedToken.isCurrent();
				} catch ( Exception e ) {
					//if validatedToken is null we always go back to RedemptionStartFragment
				}
			} else {
				this.offerGuid = bundle.getString("guid");
				this.trailerURL = bundle.getString("trailer_url");
				this.contentId = bundle.getString("cid");
				this.bCurrent = bundle.getBoolean("is_current");
				this.releaseDateString = bundle.getString("release_date");
			}
			this.token = bundle.getString("token_value", null);
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// This runs on every onStart. The token step is added only when the back stack is empty,
		// so returning to the page does not stack a duplicate.
		if(validatedToken != null && this.getSupportFragmentManager().getBackStackEntryCount()==0){
			if(ElrorixApplication.isLoggedin()){
				transitToFragment(RedemptionConfirmationFragment.class);
			}else{
				transitToFragment(RedemptionConfirmationLoginFragment.class);
			}
		}else{
			if(this.getSupportFragmentManager().getBackStackEntryCount()==0){
				transitToFragment(RedemptionStartFragment.class);
			}
			
		}
		
	}
 	
	/**
	 * Builds the fragment through its public no-argument constructor and replaces the container's
	 * contents, adding each step to the back stack. The four animations are enter, exit, pop-enter
	 * and pop-exit. A request for the class already showing does nothing. Any failure, such as a
	 * missing constructor or a class that is not a RedemptionFlowFragment, is swallowed, and then
	 * the screen and currentFragmentClass stay unchanged.
	 */
	protected void transitToFragment(Class<?> fragmentClass){
		
		if(currentFragmentClass == null || !currentFragmentClass.equals(fragmentClass)){
			try{
				FragmentManager fragmentManager = this.getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();	
		    	fragmentTransaction.setCustomAnimations (R.anim.push_left_in, R.anim.push_left_out,
		    			R.anim.push_right_in, R.anim.push_right_out);				
		    	Constructor<?> ctor;	    	
		    	ctor = fragmentClass.getConstructor();
				RedemptionFlowFragment fragment = ( RedemptionFlowFragment ) ctor.newInstance();			
		    	fragmentTransaction.replace(R.id.redemption_flow_container, fragment);
		    	fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		    	fragmentTransaction.addToBackStack("tag");
		    	fragmentTransaction.commit();
		    	// Updated only after commit, so a failed transition leaves the old class recorded.
		    	currentFragmentClass = fragmentClass;
			}catch(Exception e){
				
			}
		}
		
	}

	@Override
	public String getTitleName() {
		// Title source precedence: the validated token first, then the redeemed content, then the
		// "name" extra. A poster URL is chosen the same way below, using the biggest token poster
		// or the large content image.
		return (validatedToken != null) ? validatedToken.getName() : (redeemedContent != null) ? redeemedContent.getName() : titleName;
	}

	@Override
	public String getPosterURL() {
		return (validatedToken != null) ? validatedToken.getBiggestPosterURL() : (redeemedContent != null) ? redeemedContent.getPosterURL(Asset.ASSET_SUB_TYPE.LARGE_IMAGE): posterURL;
	}

	@Override
	public String getOfferGUID() {
		return offerGuid;
	}

	@Override
	public String getContentID() {
		return contentId;
	}

	@Override
	public String getTrailerURL() {
		return trailerURL;
	}

	@Override
	public boolean getContentIsCurrent() {
		return bCurrent;
	}

	@Override
	public String getReleaseDateString() {
		return releaseDateString;
	}

	@Override
	public void handleFragmentMessage(RedemptionFlowFragment fragment, Message msg) {

		//switch to different fragment based on message
		
		Class<?> fragToTransitTo = null;
		
		//RedemptionStartFragment
		if(fragment instanceof RedemptionStartFragment){
			// From the start step, REDEMPTION_MORE asks for the start step again. Any other code
			// moves to confirmation, through the login step when no auth token is stored.
			if(msg.what == REDEMPTION_MORE){
				fragToTransitTo = RedemptionStartFragment.class;
			}else{
				if(StringHelper.isEmpty(ElrorixApplication.getAuthToken())){
					fragToTransitTo = RedemptionConfirmationLoginFragment.class;
				}else{
					fragToTransitTo = RedemptionConfirmationFragment.class;
				}
			}
		//RedemptionConfirmationFragment
		}else if(fragment instanceof RedemptionConfirmationFragment){
			//RedemptionConfirmationLoginFragment
			if(fragment instanceof RedemptionConfirmationLoginFragment){
				// After login, the flow goes on to confirmation, and from then on back closes the
				// activity.
				if(msg.what == REDEMPTION_LOGGED_IN){
					fragToTransitTo = RedemptionConfirmationFragment.class;
					bRedemtionFlowDone = true;
					this.setResult(RESULT_OK);
				}
			}
			
			// Any confirmation fragment, including the login variant, that reports REDEMPTION_DONE
			// moves to the congratulation step and marks the flow finished with RESULT_OK.
			if(msg.what == REDEMPTION_DONE){
				this.setResult(RESULT_OK);
				fragToTransitTo = RedemptionCongratulationFragment.class;
				bRedemtionFlowDone = true;
				this.setResult(RESULT_OK);
			}
			
		//RedemptionCongratulationFragment
		}else if(fragment instanceof RedemptionCongratulationFragment){
			// Each exit from the congratulation step switches the start activity to the
			// collections tab before this activity finishes, so the user lands there or on a title
			// page opened over it.
			switch(msg.what){
			case REDEMPTION_DONE_COLLECTION:
				AbstractStartupActivity.getInstance().loadCollectionsTab(true);
				this.finish();
				break;
			case REDEMPTION_DONE_TDS:
				AbstractStartupActivity.getInstance().loadCollectionsTab(true);
				Starter.launchTitleDetailActivity( redeemedContent, AbstractStartupActivity.getInstance());
				this.finish();
				break;
				
			case REDEMPTION_DONE_WATCH_NOW:
				//set deeplink
				ElrorixVideoDeepLinkData data;
				data = new ElrorixVideoDeepLinkData(
						new String[] { ElrorixVideoDeepLinkData.DeepLinkAction.ACTION_MOVIES.toString(), ElrorixVideoDeepLinkData.DeepLinkAction.ACTION_WATCH.toString() },
						new String[] { contentId != null ? contentId : redeemedContent.getContentId() });
				// The deep link (movies, watch, content id) is stored on the application before the
				// title detail page launches. A flow started from token JSON has no contentId, so
				// the redeemed title's own id is used.
				ElrorixApplication.setDeepLinkData(data);
				AbstractStartupActivity.getInstance().loadCollectionsTab(true);
				Starter.launchTitleDetailActivity( redeemedContent, AbstractStartupActivity.getInstance());
				AbstractStartupActivity.getInstance().loadCollectionsTab(true);
				this.finish();

				break;
			default:
				break;
			}
		}
		
		// Codes that match no case leave fragToTransitTo null, so the current fragment stays on
		// screen.
		if(fragToTransitTo != null){
			transitToFragment(fragToTransitTo);
		}
	}

	@Override
	public ValidateTokenResult getValidateTokenResult() {
		return this.validatedToken;
	}

	/**
	 * Lets a fragment replace the validated token, for example after validating one itself;
	 * getTitleName and getPosterURL then read from it.
	 */
	@Override
	public void setValudateTokenResult(ValidateTokenResult vRes) {
		this.validatedToken = vRes;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//top-left button press
		boolean handledByActivity = false;
	    // The home button behaves like back while steps are on the back stack; with an empty stack
	    // it is left to the superclass.
	    switch (item.getItemId()) {
	        case R.id.home:
	        	if(this.getSupportFragmentManager().getBackStackEntryCount()==0){
	        		handledByActivity  = super.onOptionsItemSelected(item);
	        	}else{
	        		onBackPressed();
	        		handledByActivity  = true;
	        	}
	            break;
	        default:
	        	handledByActivity  = super.onOptionsItemSelected(item);
	    }
	    return handledByActivity;
	}
	

	@Override
	public void onBackPressed() {
		// The pop happens first, then currentFragmentClass is re-read from the container. Without
		// this, transitToFragment would compare against the popped class and could skip a needed
		// transition.
		if(!bRedemtionFlowDone){
			super.onBackPressed();
			Fragment current = this.getSupportFragmentManager().findFragmentById(R.id.redemption_flow_container);
			currentFragmentClass = (current != null) ? current.getClass() : null;
		}
		// Closing the activity when the stack becomes empty stops the user from backing out into a
		// blank container. For example, a pop that removes the only step leaves a count of 0 and
		// finishes.
		if(this.getSupportFragmentManager().getBackStackEntryCount()==0
				|| bRedemtionFlowDone){
			this.finish();
		}
	}

	@Override
	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String getToken() {
		return this.token;
	}

	@Override
	public void setRedeemedContent(ContentLocker c) {
		this.redeemedContent = c;
		
	}

	@Override
	public ContentLocker getRedeemedContent() {
		return this.redeemedContent;
	}

	@Override
	public void setConfirmRedeemOption(int opt) {
		this.confirmRedemmOption = opt;
		
	}

	@Override
	public int getConfirmRedeemOption() {
		return this.confirmRedemmOption;
	}

	@Override
	public boolean getIsOptIn() {
		return this.bOptInSelected;
	}

	@Override
	public String getVUDUId() {
		return vuduId;
	}

	@Override
	public void setIsOptIn(boolean bOptin) {
		this.bOptInSelected = bOptin;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.redemption_flow_container);
		// Only Google sign-in results are forwarded to the fragment on screen; all other request
		// codes go to the superclass.
		if(fragment != null&&requestCode==GooglePlusHelper.G_PLUS_SIGN_IN){
			fragment.onActivityResult(requestCode, resultCode, data);
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}

	@Override
	public boolean onSelectItem(MenuItem item) {
    	if(item.getItemId()==R.id.menuHelp){
			// Help is opened for the current step's fragment class rather than for the activity,
			// so the help shown matches the visible step.
			AppHandler.handleHelpClick(this, this.currentFragmentClass);
		}
		return true;
	}

	@Override
	public int[] getVisibleMenuItems() {
        return new int[]{R.id.menuHelp};
	}

	@Override
	public void handleSearchEnter(String searchValue) {
		//we are not implementing search for redemption flow fragments
		
	}

	@Override
	public void handleSearchSelect(ElrorixContent content) {
		//we are not implementing search for redemption flow fragments
		
	}

	@Override
	public ContentsCollection handleSearchTyping(String searchValue) {
		//we are not implementing search for redemption flow fragments
		return null;
	}

	@Override
	public boolean shouldHandleSearch() {
		//we are not implementing search for redemption flow fragments
		return false;
	}

	@Override
	public void clearSearch() {
		//we are not implementing search for redemption flow fragments
		
	}
}

/*
 * Defines what a redemption flow fragment may ask of its host: one message channel for reporting
 * steps back, plus getters and setters for the token, offer, title and redeemed-content state that
 * the flow's fragments share.
 */
package net.elrorix.android.fragment;

import android.os.Message;

import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ValidateTokenResult;

public interface RedemptionFlowControllerInterface {
    /**
     * Fragments report steps here as a Message whose what field holds a RedemptionFlowActivity
     * constant, such as REDEMPTION_DONE or REDEMPTION_BACK.
     */
    public void handleFragmentMessage(RedemptionFlowFragment fragment, Message msg);
	public String getReleaseDateString();
	public String getTitleName();
	public boolean getIsOptIn();
	public String getPosterURL();
	public String getToken();
	public String getContentID();
	public String getOfferGUID();
	public boolean getContentIsCurrent();
	public int getConfirmRedeemOption();
	public String getVUDUId();
	public String getTrailerURL();
	public ContentLocker getRedeemedContent();
	public void setToken(String token);
	public void setValudateTokenResult(ValidateTokenResult validateTokenResult);
	public ValidateTokenResult getValidateTokenResult();
	public void setConfirmRedeemOption(int option);
	public void setRedeemedContent(ContentLocker content);
	public void setIsOptIn(boolean isOptIn);
	

}

/*
 * Builds and shows a plain Dialog listing the subscription names the current user could take for
 * the given security groups. The constructor does all the work: it reads whether the SigninService
 * profile is postpaid, then initializeUi fills the list, setDetails sets texts and visibility, and
 * setListeners wires the two buttons. show only displays the already prepared dialog. Postpaid
 * users get a postpaid body text with the list hidden, and others get the filtered list with a
 * body and a message. Names come from SigninService services filtered by visibility and
 * household-type extra fields.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.RoboGuice;

import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.service.model.SecurityGroup;
import tv.accedo.tve.viaccessorca.service.model.signin.RightsTVService;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;

/**
 * Dialog listing the subscriptions available for the given security groups.
 */
public class SubscriptionDialog implements View.OnClickListener {
    /* ------------------------------------
    			Variables
       ------------------------------------
    */
    AbsListView mbListView;
    Button btnSubscribe, btnCancel;
    Dialog mDialog;
    Context mContext;
    ConfigurationsManager cm;
    TextView txtBody;
    TextView txtMsg;
    List<SecurityGroup> securityList;
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);
    /**
     * Stays false when SigninService has no profile, so signed-out users take the non-postpaid
     * branch in setDetails and onClick.
     */
    private boolean isUserPostpaid;
    /* ------------------------------------
			Constructor
       ------------------------------------*/

    /**
     * Constructor for setting title and layout using string.
     *
     * @param context
     */
    public SubscriptionDialog(Context context, String title, List<SecurityGroup> securityGroups) {
        cm=ConfigurationsManager.getInstance(context);
        mContext = context;
        RoboGuice.getInjector(mContext).injectMembers(this);
        mDialog = new Dialog(context);
        mDialog.setTitle(title);
        mDialog.setContentView(R.layout.layout_subscriptionlist);
        this.securityList = securityGroups;
        if (SigninService.getInstance().getRightsTVProfile() != null) {
            isUserPostpaid = SigninService.getInstance().getRightsTVProfile().isPostPaid();
        }
        // The order matters: setDetails uses views found by initializeUi, and the adapter built
        // there calls getSubscriptionList, which needs securityList to be assigned already.
        initializeUi(mDialog);
        setDetails();
        setListeners();

    }


    public void show() {
        mDialog.show();
    }

    private void initializeUi(Dialog mDialog) {
        mbListView = (AbsListView) mDialog.findViewById(R.id.absListView);
        btnSubscribe = (Button) mDialog.findViewById(R.id.btnSubscribe);
        btnCancel = (Button) mDialog.findViewById(R.id.btnCancel);
        txtBody = (TextView) mDialog.findViewById(R.id.txtMsg);
        txtMsg = (TextView) mDialog.findViewById(R.id.txtMsgs);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, getSubscriptionList());
        mbListView.setAdapter(adapter);

    }

    private void setDetails(){
        btnCancel.setText(cm.getTranslation(R.string.dialog_btn_cancel));
        // Postpaid users see only the body text, with no list and no subscription message.
        if(isUserPostpaid) {
            btnSubscribe.setText(cm.getTranslation(R.string.settings_subscription));
            btnSubscribe.setVisibility(View.GONE);
            // Strips "amp;" so an escaped ampersand shows plainly, e.g. "A &amp; B" becomes "A &
            // B".
            txtBody.setText(cm.getTranslation(R.string.subscription_body_postpaid).replace("amp;",""));
            mbListView.setVisibility(View.GONE);
        } else {
            btnSubscribe.setText(cm.getTranslation(R.string.settings_subscription));
            btnSubscribe.setVisibility(View.GONE);
            txtBody.setText(cm.getTranslation(R.string.subscription_body));
            txtMsg.setText(cm.getTranslation(R.string.subscription_msg));
        }
    }

    private void setListeners() {
        btnSubscribe.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnSubscribe) {
            // Chooses the postpaid or the regular subscription URL from the flag read in the
            // constructor, then closes the dialog after starting the browser intent.
            String url = isUserPostpaid ? mContext.getString(R.string.subscription_url_postpaid) : mContext.getString(R.string.subscription_url);
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
            mDialog.dismiss();
        } else if (v == btnCancel) {
            mDialog.dismiss();
        }
    }


    /**
     * Produces display names for the services SigninService returns for securityList, keeping only
     * those marked visible and allowed for the user's account type, and returns an empty list when
     * there are none.
     */
    private List<String> getSubscriptionList() {
        List<String> serviceList = new ArrayList<String>();
        List<RightsTVService> invisibleServices = SigninService.getInstance().getServiceListForSecurityGroup(securityList);
        // Defaults to anonymous; postpaid is checked after prepaid, so a profile that reports both
        // ends up as postpaid.
        String type = Constants.AccountType.ANONYMOUS.toString();
        if (SigninService.getInstance().getRightsTVProfile() != null) {
            if (SigninService.getInstance().getRightsTVProfile().isPrepaid()) {
                type = Constants.AccountType.PREPAID.toString();
            }
            if (SigninService.getInstance().getRightsTVProfile().isPostPaid()) {
                type = Constants.AccountType.POSTPAID.toString();
            }
        }

        if (invisibleServices != null && !invisibleServices.isEmpty()) {
            for (RightsTVService service : invisibleServices) {
                if (service.getExtrafields() != null && !service.getExtrafields().isEmpty()) {
                    String svodVisiblityValue = service.getExtraFieldValueByName("SVOD_Page_Visible");
                    // Accepts the visibility flag in any case, so both "true" and "TRUE" pass,
                    // while a missing or empty value hides the service.
                    if (!StringUtils.isEmpty(svodVisiblityValue) && svodVisiblityValue.equalsIgnoreCase(Boolean.TRUE.toString().toLowerCase())) {
                        // Anonymous users see every visible service without any household-type
                        // check.
                        if (type != null && type.equalsIgnoreCase(Constants.AccountType.ANONYMOUS.toString())) {
                            String service1 = addSubscriptionToList(service);
                            if (service1 != null) {
                                serviceList.add(service1);
                            }
                        } else {
                            String hh = service.getExtraFieldValueByName("Allowed_HH_Type");
                            // A service whose Allowed_HH_Type is "All" matches any signed-in
                            // account type; otherwise the value must equal the account type
                            // ignoring case, and a missing value excludes the service.
                            boolean hhTypeMatch = !StringUtils.isEmpty(hh) && !StringUtils.isEmpty(type)
                                    && ("All".equalsIgnoreCase(hh)
                                    || type.equalsIgnoreCase(hh));
                            if (hhTypeMatch) {
                                String service1 = addSubscriptionToList(service);
                                if (service1 != null) {
                                    serviceList.add(service1);
                                }
                            }
                        }
                    }
                }
            }
        }
        return serviceList;
    }

    /**
     * Prefers the Commercial_Name extra field and falls back to the service name. It returns null
     * when the service is null or both names are empty, and callers skip null results.
     */
    private String addSubscriptionToList(RightsTVService service) {
        String name = null;
        if (service != null) {
            if (StringUtils.isEmpty(service.getExtraFieldValueByName("Commercial_Name"))) {
                if (!StringUtils.isEmpty(service.getName())) {
                    name = service.getName();
                }
            } else {
                name = service.getExtraFieldValueByName("Commercial_Name");
            }
            if (!StringUtils.isEmpty(name)) {
                // Underscores become spaces before trimming, so "Sport_Pack_" becomes "Sport
                // Pack".
                name = name.replace("_", " ").trim();
                return name;
            }
        }
        return null;
    }

}

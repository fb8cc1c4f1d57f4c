/*
 * Gates detail screens, genre listings, programs and playback behind a parental check. Each entry
 * point decides, from the rateable's adult flag or by comparing the user's rating level with the
 * content's level, whether to require sign-in through SignInUtil and then a PIN dialog, and
 * finally reports a boolean to the caller's callback. The PIN dialogs stay open after a wrong
 * entry and check each entry against the user's stored PIN through isParentalPinPassed. The
 * rating-level helpers map the fixed levels 1, 8, 12, 15, 18 and 9998 to translated descriptions
 * and back.
 */
package tv.accedo.tve.viaccessorca.util;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.fragment.dialog.ParentalDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.ParentalRateable;
import tv.accedo.tve.viaccessorca.service.model.signin.SSOProfile;

public class ParentalControllUtil {

    /**
     * Performs no check: it reports true at once and never reads the context or the rateable.
     */
    public static void executeOpenDetailWithParentalCheck(final FragmentActivity context, ParentalRateable parentalRateable, Callback<Boolean> onParentalPinChallangePassed)
    {
        onParentalPinChallangePassed.execute(true);
    }

    /**
     * The rateable must not be null, because isAdultContent calls isAdult on it.
     */
    public static void executeGenreListingWithParentalCheck(final FragmentActivity context, final ParentalRateable parentalRateable, String genreId, final Callback<Boolean> onParentalPinChallangePassed)
    {
        // Adult content needs sign-in and then the PIN dialog, and a failed sign-in reports false;
        // non-adult content passes at once without sign-in.
        if (isAdultContent(parentalRateable))
        {
            SignInUtil.executeActionWithLogin(context, genreId, new Callback<SSOProfile>() {
                @Override
                public void execute(SSOProfile param) {
                    checkParentalPin(context, parentalRateable, onParentalPinChallangePassed);
                }
            }, new Callback<Exception>() {
                @Override
                public void execute(Exception param) {
                    if (onParentalPinChallangePassed != null)
                        onParentalPinChallangePassed.execute(false);
                }
            });
        } else
            onParentalPinChallangePassed.execute(true);
    }

    /**
     * Unlike the adult-flag checks, this compares levels before any sign-in, so content within the
     * user's level never triggers login or a PIN.
     */
    public static void executeParentalCheckforProgram(final FragmentActivity context, final ParentalRateable parentalRateable, String programId, final Callback<Boolean> onParentalPinChallangePassed){
        Integer userParentalRatingLevel = UserManager.getInstance(context).getParentalRatingLevel();
        Integer programParentalRatingLevel = parentalRateable.getParentalRatingLevel();
        // A PIN is needed only when both levels are known and the user's is lower: user 12 with
        // program 15 goes to sign-in and PIN, user 18 with program 15 passes, and a null level on
        // either side passes.
        if(userParentalRatingLevel != null && programParentalRatingLevel != null && userParentalRatingLevel < programParentalRatingLevel){
            SignInUtil.executeActionWithLogin(context, programId, new Callback<SSOProfile>() {
                @Override
                public void execute(SSOProfile param) {
                    checkParentalPin(context, parentalRateable, onParentalPinChallangePassed);
                }
            }, new Callback<Exception>() {
                @Override
                public void execute(Exception param) {
                    if (onParentalPinChallangePassed != null)
                        onParentalPinChallangePassed.execute(false);
                }
            });
        } else
            onParentalPinChallangePassed.execute(true);
    }

    public static void executePlaybackWithParentalCheck(final FragmentActivity context, String filmProgramId, final ParentalRateable parentalRateable, final Callback<Boolean> onParentalPinChallangePassed)
    {
        // A missing level is never adult, and the check after sign-in passes it.
        if (isAdultContent(parentalRateable))
        {
            SignInUtil.executeActionWithLogin(context, filmProgramId, new Callback<SSOProfile>() {
                @Override
                public void execute(SSOProfile param) {
                    checkParentalPin(context, parentalRateable, onParentalPinChallangePassed);
                }
            }, new Callback<Exception>() {
                @Override
                public void execute(Exception param) {
                    if (onParentalPinChallangePassed != null)
                        onParentalPinChallangePassed.execute(false);
                }
            });

        } else {
            // Non-adult content still requires sign-in, because the user's level is only read and
            // compared once login has succeeded.
            SignInUtil.executeActionWithLogin(context, filmProgramId, new Callback<SSOProfile>() {
                @Override
                public void execute(SSOProfile param) {
                    UserManager userManager = UserManager.getInstance(context);
                    // Either level may be null, and null on either side leads to the pass branch
                    // below.
                    Integer userParentalRatingLevel = (userManager != null && userManager.getParentalRatingLevel() != null) ? userManager.getParentalRatingLevel() : null;
                    Integer filmParentalRatingLevel = (parentalRateable != null && parentalRateable.getParentalRatingLevel() != null) ? parentalRateable.getParentalRatingLevel() : null;

                    // Same rule as executeParentalCheckforProgram: user 8 with film 12 asks for
                    // the PIN, while user 12 with film 12 passes.
                    if (userParentalRatingLevel != null && filmParentalRatingLevel != null && filmParentalRatingLevel > userParentalRatingLevel)
                        checkParentalPin(context, parentalRateable, onParentalPinChallangePassed);
                    else {
                        if (onParentalPinChallangePassed != null)
                            onParentalPinChallangePassed.execute(true);
                    }
                }
            }, new Callback<Exception>() {

                @Override
                public void execute(Exception param) {
                    if (onParentalPinChallangePassed != null)
                        onParentalPinChallangePassed.execute(false);
                }
            });
        }
    }

    /**
     * Throws if rateable is null; callers rely on it being set.
     */
    public static boolean isAdultContent(ParentalRateable rateable)
    {
        return rateable.isAdult();
    }

    public static void checkParentalPin(final FragmentActivity context, ParentalRateable rateable, final Callback<Boolean> onParentalPinChallangePassed)
    {
        // The dialog only collects the PIN; this listener decides the outcome, and the dialog may
        // report several times before the callback gets an answer.
        final ParentalDialog dialog = ParentalDialog.createInstance(rateable);
        dialog.setOnEventListener(new ParentalDialog.OnEventListener() {
            @Override
            public void onCheckParentalPin(String pin, ParentalRateable passedRateable) {
                // A null PIN reports false without dismissing the dialog from here.
                if (pin == null)
                {
                    onParentalPinChallangePassed.execute(false);
                } else if (onParentalPinChallangePassed != null)
                {
                    // A correct PIN dismisses the dialog before reporting true; a wrong one calls
                    // showError and leaves the dialog open for another try, so the callback gets
                    // no result yet.
                    if (isParentalPinPassed(context, pin))
                    {
                        dialog.dismiss();
                        onParentalPinChallangePassed.execute(true);
                    } else // show error and allow retrial
                    {
                        dialog.showError();
                    }
                }
            }
        });
        // All three dialogs in this class share this fragment tag.
        dialog.show(context.getSupportFragmentManager(), "parental_dialog");
    }

    /**
     * Same PIN flow as checkParentalPin, but the dialog is built for the access settings from a
     * level, and the rateable passed to the listener is ignored.
     */
    public static void checkParentaAccessSettings(final FragmentActivity context, Integer level, final Callback<Boolean> onParentalPinChallangePassed)
    {
        final ParentalDialog dialog = ParentalDialog.createInstanceForAccessSettings(level);
        dialog.setOnEventListener(new ParentalDialog.OnEventListener() {
            @Override
            public void onCheckParentalPin(String pin, ParentalRateable passedRateable) {
                if (pin == null)
                {
                    onParentalPinChallangePassed.execute(false);
                } else if (onParentalPinChallangePassed != null)
                {
                    if (isParentalPinPassed(context, pin))
                    {
                        dialog.dismiss();
                        onParentalPinChallangePassed.execute(true);
                    } else // show error and allow retrial
                    {
                        dialog.showError();
                    }
                }
            }
        });
        dialog.show(context.getSupportFragmentManager(), "parental_dialog");
    }

    public static void changeParentalPin(final FragmentActivity context, Integer level, final Callback<String> onParentalPinChanged)
    {
        // No verification here: whatever PIN the dialog reports, null included, is passed on after
        // dismissing.
        final ParentalDialog dialog = ParentalDialog.createInstanceForSaveSettings(level);
        dialog.setOnEventListener(new ParentalDialog.OnEventListener() {
            @Override
            public void onCheckParentalPin(String pin, ParentalRateable rateable) {
                dialog.dismiss();
                if (onParentalPinChanged != null)
                    onParentalPinChanged.execute(pin);
            }
        });
        dialog.show(context.getSupportFragmentManager(), "parental_dialog");
    }

    public static boolean isParentalPinPassed(Context context, String pin)
    {
        String userPin = UserManager.getInstance(context).getParentalPin();
        // With no stored PIN, any entry passes, including an empty one.
        if (userPin != null)
            return userPin.equals(pin);
        else
            return true; // user has no PIN specified
    }

    /**
     * Rebuilt and re-translated on every call, so it reflects the current translations; the keys
     * are exactly the six levels listed here.
     */
    public static Map<Integer, String> getParentalRatingLevelDescMap(ConfigurationsManager configurationsManager){
        Map<Integer, String> ratingDescMap = new HashMap<>();
        ratingDescMap.put(1, configurationsManager.getTranslation(R.string.parental_level_1));
        ratingDescMap.put(8, configurationsManager.getTranslation(R.string.parental_level_8));
        ratingDescMap.put(12, configurationsManager.getTranslation(R.string.parental_level_12));
        ratingDescMap.put(15, configurationsManager.getTranslation(R.string.parental_level_15));
        ratingDescMap.put(18, configurationsManager.getTranslation(R.string.parental_level_18));
        ratingDescMap.put(9998, configurationsManager.getTranslation(R.string.parental_level_9998));
        return ratingDescMap;
    }

    /**
     * Returns an empty string for a null level or for one that is not among the six keys, e.g. 10.
     */
    public static String getParentalLevelDescription(Integer ratingLevel, ConfigurationsManager configurationsManager){
        Map<Integer, String> ratingDescMap = getParentalRatingLevelDescMap(configurationsManager);
        if (ratingLevel != null && ratingDescMap.containsKey(ratingLevel))
            return ratingDescMap.get(ratingLevel);
        else
            return "";
    }
    /**
     * Same six translations as the map, in ascending level order, so list positions line up with
     * the levels 1, 8, 12, 15, 18 and 9998.
     */
    public static String[] getParentalLevelDescriptions(ConfigurationsManager configurationsManager){
        return new String[] {
                configurationsManager.getTranslation(R.string.parental_level_1),
                configurationsManager.getTranslation(R.string.parental_level_8),
                configurationsManager.getTranslation(R.string.parental_level_12),
                configurationsManager.getTranslation(R.string.parental_level_15),
                configurationsManager.getTranslation(R.string.parental_level_18),
                configurationsManager.getTranslation(R.string.parental_level_9998)
        };
    }

    /**
     * Reverse lookup by exact text match, using the same translations that
     * getParentalLevelDescriptions shows.
     */
    public static Integer getParentalRatingLevelForDesc(String desc, ConfigurationsManager configurationsManager){
        Map<Integer, String> ratingDescMap = getParentalRatingLevelDescMap(configurationsManager);
        // HashMap iteration order is unspecified, so if two levels had the same translation, which
        // level is returned would not be fixed; text that matches no level yields null.
        for (Integer level: ratingDescMap.keySet()){
            if (ratingDescMap.get(level).equals(desc))
                return level;
        }
        return null;
    }
}

/*
 * Builds Material chips that stand for people or a whole chat and adds them to a ChipGroup. Every
 * public overload funnels into one private addChip. Which argument is non-null there, a jid, a
 * Contact passed as tag, or a user id, decides how the contact is found and what the chip is
 * tagged with. Each chip gets a circular icon, either the contact's picture cropped to a square or
 * a rendered initials badge, plus an optional close icon that reports to the caller's listener. A
 * meeting admin gets a role suffix on the name. The jid "ALL" stands for the whole chat: it gets
 * the chat title and a group image and has no contact.
 */
package quatezo.android.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.necxtcom.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.service.Utility;

public class ChipGroupUtilities {

    /**
     * The tag must be a Contact, because addChip casts it. The chip text comes from name, not from
     * the contact.
     */
    public static Chip addChipToGroup(Activity activity, final ChipGroup chipGroup, String name, Object tag, ImageView imageView, boolean closeBtnVisible, final ChipGroupClassListener chipGroupListener, boolean isPersonAMeetingAdmin, boolean isThisMeetingOwnerOnline) {
        return addChip(activity, chipGroup, name,null,null,tag,closeBtnVisible,chipGroupListener,isPersonAMeetingAdmin,isThisMeetingOwnerOnline,false);
    }

    /**
     * Goes through the jid path of addChip, the same as the jid overload of addChip below, so the
     * title and icon come from the jid.
     */
    public static Chip addChipToGroup(Activity activity, final ChipGroup chipGroup, String jid, boolean closeBtnVisible, final ChipGroupClassListener chipGroupListener, boolean isPersonAMeetingAdmin, boolean isThisMeetingOwnerOnline, boolean isGroupChat) {
        return addChip(activity, chipGroup, null,null, jid,null,closeBtnVisible,chipGroupListener,isPersonAMeetingAdmin,isThisMeetingOwnerOnline,isGroupChat);
    }


    /**
     * The contact is looked up by user id in the address book, while the given name is shown as
     * the text.
     */
    public static Chip addChip(Activity activity, final ChipGroup chipGroup, String name, String userId, boolean closeBtnVisible, final ChipGroupClassListener chipGroupListener, boolean isPersonAMeetingAdmin, boolean isThisMeetingOwnerOnline) {
        return addChip(activity, chipGroup, name,userId,null,null,closeBtnVisible,chipGroupListener,isPersonAMeetingAdmin,isThisMeetingOwnerOnline,false);
    }

    public static Chip addChip(Activity activity, final ChipGroup chipGroup, String jid, boolean closeBtnVisible, final ChipGroupClassListener chipGroupListener, boolean isPersonAMeetingAdmin, boolean isThisMeetingOwnerOnline, boolean isGroupChat) {
        return addChip(activity, chipGroup, null,null,jid,null,closeBtnVisible,chipGroupListener,isPersonAMeetingAdmin,isThisMeetingOwnerOnline,isGroupChat);
    }


    /**
     * Exactly one of jid, tag and userId drives the contact lookup, checked in that order: jid
     * first, then tag, then userId.
     */
    private static Chip addChip(Activity activity, final ChipGroup chipGroup, String name, String userId, String jid, Object tag, boolean closeBtnVisible, final ChipGroupClassListener chipGroupListener, boolean isPersonAMeetingAdmin, boolean isThisMeetingOwnerOnline, boolean isGroupChat) {
        final Chip chip = new Chip(chipGroup.getContext());
        ChipDrawable drawable = ChipDrawable.createFromResource(chipGroup.getContext(), R.xml.chip);
        chip.setChipDrawable(drawable);
        chip.setCheckable(false);
        // Group-chat chips get a very wide fixed width, square corners (a cut of size 0), and a
        // dark grey stroke and background.
        if (isGroupChat) {
            chip.setWidth(4000);
            chip.setShapeAppearanceModel(new ShapeAppearanceModel().toBuilder().setAllCorners(CornerFamily.CUT, 0).build());
            chip.setChipStrokeColorResource(R.color.darker_grey);
            chip.setChipBackgroundColorResource(R.color.darker_grey);
        }
        // In the jid path this text is replaced a few lines below, so a null name there does no
        // harm to the final label.
        chip.setText(getNameWithRole(name, isPersonAMeetingAdmin));
        if (activity != null) {
            // Determine the main text color based on the app theme.
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = activity.getTheme();
            // resolveAttribute with resolveRefs true leaves the final color in typedValue.data. If
            // the theme lacks the attribute, the chip keeps its default text color.
            boolean theming = theme.resolveAttribute(R.attr.myThemeMainTextColor, typedValue, true);
            if (theming) {
                chip.setTextColor(typedValue.data);
            }
        }

        Contact contact;
        if (jid != null) {
            contact = Data.getAddressBook().getContactByJabberId(jid);
            if (contact == null && !jid.equals("ALL")) {
                // not in the address book: named by the jid's user part, as the chats do
                contact = new Contact(jid.split("@")[0], jid);
            }
            // This jid tag is overwritten by setTag(contact) below. Callers reading the tag
            // therefore get the Contact, which is null for "ALL".
            chip.setTag(jid);
            String title = MobileClientApp.getInstance().getString(R.string.chat_all_message);
            chip.setText(jid.equals("ALL") ? title : getNameWithRole(contact.getFullName(), isPersonAMeetingAdmin));

        } else {
            if (tag != null) {
                // A tag that is not a Contact makes this cast throw ClassCastException.
                contact = (Contact) tag;
            } else {
                contact = Data.getAddressBook().getContactByUserId(userId);
            }
        }

        chip.setTag(contact);
        // Chip icon: square-cropped contact image, or the initials when there is none
        Bitmap img = null;
        if ((jid == null || !jid.equals("ALL")) && contact.getImageBitmap() != null){

            img = contact.getImageBitmap();
            // The image is cropped to a centered square whose side is the shorter edge. A 300x200
            // image gives a side of 200, an x offset of (300-200)/2 = 50 and a y offset of 0.
            int crop = img.getWidth() > img.getHeight() ? img.getHeight() : img.getWidth();
            img = Bitmap.createBitmap(img,
                    img.getWidth() > img.getHeight() ? (img.getWidth() - img.getHeight()) / 2 : 0,
                    img.getWidth() > img.getHeight() ? 0 : (img.getHeight() - img.getWidth()) / 2, crop, crop);
        }
        else {

            // With no picture, or for "ALL", a white-text TextView with the initials and the
            // contact's background is rendered to a bitmap by Utility.getBitmapFromTextView.
            // Group-chat chips use smaller size arguments for this.
            TextView tv = new TextView(chip.getContext());
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);

            tv.setText((jid != null && jid.equals("ALL")) ? "ALL" : contact.getInitials());
            tv.setBackgroundResource((jid != null && jid.equals("ALL")) ? R.color.app_blue_dark : contact.getInititialsBackgroundResource());
            img = Utility.getBitmapFromTextView(tv, 160, isGroupChat ? 171 : 200, isGroupChat ? 24 : 28);
        }
        // For "ALL" the badge built above is replaced by the group profile image from resources,
        // so only that image is shown.
        Bitmap mutableBitmap = img.copy(Bitmap.Config.ARGB_8888, true);
        if (jid != null && jid.equals("ALL")) {
            mutableBitmap = BitmapFactory.decodeResource(MobileClientApp.getInstance().getResources(), R.drawable.group_profile_image);
        }
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(MobileClientApp.getInstance().getResources(), mutableBitmap);
        // A radius of half the width turns a square bitmap into a circle.
        roundedBitmapDrawable.setCornerRadius(0.5f * mutableBitmap.getWidth());
        chip.setChipIcon(roundedBitmapDrawable);
        if (closeBtnVisible) {
            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener only gets notified, and the chip stays in the group unless the
                    // listener removes it.
                    chipGroupListener.onChipRemoved(chipGroup, chip);
                }
            });
        } else {
            // chipGroupListener is used only when the close icon is visible.
            chip.setCloseIconVisible(false);
        }
        if (isThisMeetingOwnerOnline) {
            // This light grey overrides the dark grey set for group-chat chips.
            chip.setChipBackgroundColor(AppCompatResources.getColorStateList(chip.getContext(), R.color.light_grey));
        }
        chipGroup.addView(chip);
        return chip;
    }
    /**
     * Appends " - " and the localized admin label when the flag is set, otherwise returns the name
     * unchanged. A null name becomes the text "null".
     */
    public static String getNameWithRole(String name, boolean isPersonAMeetingAdmin) {
        String role = MobileClientApp.getInstance().getString(R.string.meeting_admin_label);
        name += isPersonAMeetingAdmin ? " - " + role : "";

        return name;
    }

    /**
     * Checks for the "- label" suffix that getNameWithRole appends. Its " - " separator ends in "-
     * ", so every name built with the admin flag matches.
     */
    public static boolean isNameAdmin(String name) {
        String role = MobileClientApp.getInstance().getString(R.string.meeting_admin_label);
        String checkString = "- " + role;

        return name.endsWith(checkString);
    }
}

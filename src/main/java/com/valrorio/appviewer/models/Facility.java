/*
 * Describes a facility by name, type name, color and Type, which fromPlacemark copies from a
 * WhitelabelPlacemark. The nested Type enum turns free-form type strings into constants. It also
 * resolves each constant to a resource identifier, named after the constant itself or after the
 * icon suffix it shares with other constants.
 */
package com.valrorio.appviewer.models;

import android.content.Context;

import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;

import java.util.Locale;

public class Facility {
    private static final MeridianLogger LOG = MeridianLogger.forTag("Facility");

    private String name;
    private String typeName;
    private int color;

    private Type type;

    public Facility() {

    }

    /**
     * Copies four values from the placemark, which must be non-null; the name comes from
     * getTypeCategory.
     */
    public static Facility fromPlacemark(WhitelabelPlacemark placemark) {
        Facility facility = new Facility();
        facility.setName(placemark.getTypeCategory());
        facility.setType(placemark.getFacilityType());
        facility.setTypeName(placemark.getTypeName());
        facility.setColor(placemark.getColor());

        return facility;
    }

    public Type getType() {
        return type;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getColor() {
        return color;
    }

    public enum Type {
        AED,
        AMUSEMENT_PARK,
        ASSET("asset_beacon"),
        ATM,
        ATTRACTION,
        BAGGAGE,
        BAGGAGE_CARTS,
        BANK,
        BAR,
        BUS,
        CAFE("restaurant"),
        CAFETERIA("restaurant"),
        CASHIER,
        CHANGING_ROOM,
        CHANGING_STATION,
        CHARGING_STATION,
        CLINIC,
        CLUB,
        COAT_CHECK,
        CONFERENCE_ROOM,
        CURRENCY_EXCHANGE,
        CUSTOMER_SERVICE,
        DESK,
        DEVICE_CHARGING,
        ELEVATOR,
        EMERGENCY_DEPT,
        ESCALATOR,
        EXIT,
        EXHIBIT,
        FIRST_AID,
        FITNESS_CENTER,
        FOUNTAIN,
        GALLERY,
        GAMING,
        GARDEN,
        GATE,
        GENERIC,
        GLOBAL_ENTRY_OFFICE,
        HANDICAP,
        INFORMATION,
        KIOSK,
        LAB,
        LABEL_BUILDING("generic"),
        LABEL_CAMPUS("generic"),
        LABEL_DEPARTMENT("generic"),
        LAPTOP_LOUNGE,
        LOST_FOUND,
        LOUNGE,
        MAILBOX,
        MUSEUM,
        NURSING_STATION,
        OPERATING_ROOM,
        OUTDOOR_AREA("generic"),
        PAGING_PHONE,
        PARKING,
        PET_RELIEF,
        PHARMACY,
        PHONE,
        PLAY_AREA,
        PRINTER,
        REGISTRATION,
        RENTAL_CARS,
        RESTAURANT,
        RESTROOM,
        RESTROOM_ADA,
        RESTROOM_FAMILY,
        RESTROOM_MEN,
        RESTROOM_MEN_ADA,
        RESTROOM_WOMEN,
        RESTROOM_WOMEN_ADA,
        REWARDS,
        SECURITY,
        SECURITY_CHECKPOINT,
        SHOE_SHINE,
        SHOP,
        SPA,
        STADIUM,
        STAIRS,
        SWIMMING_POOL,
        TAXI,
        THEATER,
        TICKETING,
        TOURS,
        TRAIN,
        TRAINING,
        VALET,
        VENDING_MACHINES,
        WATER_FOUNTAIN,
        WEDDING;

        /**
         * Set only for constants that share another icon name; for all others it stays null and
         * the lowercased constant name is used.
         */
        private String iconSuffix;

        Type() {
        }

        Type(String iconSuffix) {
            this.iconSuffix = iconSuffix;
        }

        /**
         * Upper-cases with Locale.ROOT so the match does not depend on the device locale, then
         * looks up a constant by that name. Any exception, from a null or an unknown name, yields
         * GENERIC; for example, "cafe" gives CAFE and "hotel" gives GENERIC.
         */
        public static Type fromString(String name) {
            try {
                return Type.valueOf(name.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                return GENERIC;
            }
        }

        /**
         * Returns 0 for a null context. The resource name is ic_ plus the suffix, or ic_ plus the
         * lowercased constant name; for example, CAFE gives ic_restaurant and BAGGAGE_CARTS gives
         * ic_baggage_carts. That name is looked up among the string resources of the app's
         * package.
         */
        public int getIconResId(Context context) {
            if (context == null)
                return 0;

            String resName = "ic_" + (!Strings.isNullOrEmpty(iconSuffix) ? iconSuffix : toString().toLowerCase(Locale.ROOT));
            int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
            // A missing resource is logged as a warning but still returned as 0, so callers must
            // handle 0.
            if (resId == 0) {
                LOG.w("Icon string not found: %s", resName);
            }

            return resId;
        }
    }
}

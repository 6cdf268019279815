/*
 * Maps one build flavor string to per-country values: the player class, resource strings for ads,
 * store links, station-request subjects and list URLs, and a country code. getFlavor is the shared
 * input, and every other method compares or switches on its result, so the flavor literal alone
 * decides which branch each call takes. The methods hold no state and need no call order. Lookups
 * that take a Context read its resources only in a matched case, and unmatched flavors fall to a
 * default: the Spanish player for getPlayerClass and an empty string for the others.
 */
package app.config;

import android.content.Context;

import app.radio.player.ReproductorAR;
import app.radio.player.ReproductorBR;
import app.radio.player.ReproductorCL;
import app.radio.player.ReproductorCO;
import app.radio.player.ReproductorES;
import app.radio.player.ReproductorIE;
import app.radio.player.ReproductorIT;
import app.radio.player.ReproductorMX;
import app.radio.player.ReproductorPE;
import app.radio.player.ReproductorPT;
import app.radio.player.ReproductorUK;
import app.radio.player.ReproductorVE;

import brivorio.miradio.servicio.Reproductor_DE;
import brivorio.miradiode.R;

/**
 * Has only static members, and being abstract keeps it from being instantiated directly, so no
 * per-instance data exists.
 */
public abstract class CountryConfig {
    /**
     * True only when the normalized flavor is exactly "miRadio_IE", so with the literal in
     * getFlavor it returns false. The comparison uses equals, so a differently cased flavor such
     * as "miradio_ie" also returns false.
     */
    public static boolean isIreland() {
        return getFlavor().equals("miRadio_IE");
    }

    /**
     * The single source of the flavor that every lookup below derives from, so changing this
     * literal retargets all of them at once.
     */
    public static String getFlavor() {
        // replace drops a "_Huawei" marker so a store variant resolves to the same country:
        // "miRadio_DE_Huawei" would become "miRadio_DE". trim then strips surrounding whitespace,
        // which matters because the switches below match whole strings exactly. As written, the
        // result is always "miRadio_DE".
        return "miRadio_DE".replace("_Huawei", "").trim();
    }

    /**
     * Returns a raw Class rather than an instance, and the caller decides what to do with it.
     * Unlike the string lookups below, every path returns a non-null value, because the default
     * branch also names a class.
     */
    public static Class getPlayerClass() {
        // "miRadio_ES" shares the default branch, so a flavor not listed here still gets
        // ReproductorES rather than null. The DE player is the only one taken from the
        // brivorio package rather than app.radio.player.
        switch (getFlavor()) {
            // String cases match case-sensitively and in full, so "miRadio_ar", or "miRadio_AR "
            // if it had not been trimmed, would not land here and would reach the default instead.
            case "miRadio_AR":
                return ReproductorAR.class;
            case "miRadio_CL":
                return ReproductorCL.class;
            case "miRadio_MX":
                return ReproductorMX.class;
            case "miRadio_PE":
                return ReproductorPE.class;
            case "miRadio_CO":
                return ReproductorCO.class;
            case "miRadio_BR":
                return ReproductorBR.class;
            case "miRadio_VE":
                return ReproductorVE.class;
            // This is the flavor getFlavor currently yields, so it is the branch every call takes
            // in this build.
            case "miRadio_DE":
                return Reproductor_DE.class;
            case "miRadio_IT":
                return ReproductorIT.class;
            case "miRadio_PT":
                return ReproductorPT.class;
            case "miRadio_UK":
                return ReproductorUK.class;
            case "miRadio_IE":
                return ReproductorIE.class;
            case "miRadio_ES":
            default:
                return ReproductorES.class;
        }
    }

    /**
     * Reads the flavor's station-request subject from the Context's resources. For example, flavor
     * "miRadio_DE" resolves R.string.SubjectSolicitarEmisora_DE. The Context is dereferenced only
     * in a matched case, and the default returns "" without touching it.
     */
    public static String getStationRequestSubject(Context context) {
        // getFlavor is called afresh on each lookup, and because it computes from a constant,
        // repeated calls always return the same value.
        switch (getFlavor()) {
            case "miRadio_AR":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_AR);
            case "miRadio_PE":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_PE);
            case "miRadio_CL":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_CL);
            case "miRadio_CO":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_CO);
            case "miRadio_BR":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_BR);
            case "miRadio_VE":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_VE);
            case "miRadio_MX":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_MX);
            case "miRadio_ES":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_ES);
            case "miRadio_DE":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_DE);
            case "miRadio_PT":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_PT);
            case "miRadio_UK":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_UK);
            case "miRadio_IE":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_IE);
            case "miRadio_IT":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_IT);
            // Returns an empty string rather than null, so a caller gets a usable String but has
            // to treat "" as meaning no value for the flavor.
            default:
                return "";
        }
    }

    /**
     * Uses the same dispatch as the subject lookup but over the accCompartirAppDesc_ keys. Each
     * supported flavor has its own key, so adding a country needs a new string resource plus a
     * case here.
     */
    public static String getShareAppDescription(Context context) {
        switch (getFlavor()) {
            case "miRadio_AR":
                return context.getResources().getString(R.string.accCompartirAppDesc_AR);
            case "miRadio_PE":
                return context.getResources().getString(R.string.accCompartirAppDesc_PE);
            case "miRadio_CL":
                return context.getResources().getString(R.string.accCompartirAppDesc_CL);
            case "miRadio_CO":
                return context.getResources().getString(R.string.accCompartirAppDesc_CO);
            case "miRadio_BR":
                return context.getResources().getString(R.string.accCompartirAppDesc_BR);
            case "miRadio_VE":
                return context.getResources().getString(R.string.accCompartirAppDesc_VE);
            case "miRadio_MX":
                return context.getResources().getString(R.string.accCompartirAppDesc_MX);
            case "miRadio_ES":
                return context.getResources().getString(R.string.accCompartirAppDesc_ES);
            case "miRadio_DE":
                return context.getResources().getString(R.string.accCompartirAppDesc_DE);
            case "miRadio_PT":
                return context.getResources().getString(R.string.accCompartirAppDesc_PT);
            case "miRadio_UK":
                return context.getResources().getString(R.string.accCompartirAppDesc_UK);
            case "miRadio_IE":
                return context.getResources().getString(R.string.accCompartirAppDesc_IE);
            case "miRadio_IT":
                return context.getResources().getString(R.string.accCompartirAppDesc_IT);
            default:
                return "";
        }
    }

    /**
     * Resolves the flavor's id_publicidad_ resource. An unmatched flavor yields "", so code
     * consuming the result cannot rely on a non-empty id.
     */
    public static String getAdsId(Context context) {
        switch (getFlavor()) {
            case "miRadio_AR":
                return context.getResources().getString(R.string.id_publicidad_AR);
            case "miRadio_PE":
                return context.getResources().getString(R.string.id_publicidad_PE);
            case "miRadio_CL":
                return context.getResources().getString(R.string.id_publicidad_CL);
            case "miRadio_CO":
                return context.getResources().getString(R.string.id_publicidad_CO);
            case "miRadio_BR":
                return context.getResources().getString(R.string.id_publicidad_BR);
            case "miRadio_VE":
                return context.getResources().getString(R.string.id_publicidad_VE);
            case "miRadio_MX":
                return context.getResources().getString(R.string.id_publicidad_MX);
            case "miRadio_ES":
                return context.getResources().getString(R.string.id_publicidad_ES);
            case "miRadio_DE":
                return context.getResources().getString(R.string.id_publicidad_DE);
            case "miRadio_PT":
                return context.getResources().getString(R.string.id_publicidad_PT);
            case "miRadio_UK":
                return context.getResources().getString(R.string.id_publicidad_UK);
            case "miRadio_IE":
                return context.getResources().getString(R.string.id_publicidad_IE);
            case "miRadio_IT":
                return context.getResources().getString(R.string.id_publicidad_IT);
            default:
                return "";
        }
    }

    /**
     * Works like getAdsId but over the id_interstitial_ keys. Both tables list the same thirteen
     * flavors, so adding a country means adding a case to each.
     */
    public static String getInterstitialAdsId(Context context) {
        switch (getFlavor()) {
            case "miRadio_AR":
                return context.getResources().getString(R.string.id_interstitial_AR);
            case "miRadio_PE":
                return context.getResources().getString(R.string.id_interstitial_PE);
            case "miRadio_CL":
                return context.getResources().getString(R.string.id_interstitial_CL);
            case "miRadio_CO":
                return context.getResources().getString(R.string.id_interstitial_CO);
            case "miRadio_BR":
                return context.getResources().getString(R.string.id_interstitial_BR);
            case "miRadio_VE":
                return context.getResources().getString(R.string.id_interstitial_VE);
            case "miRadio_MX":
                return context.getResources().getString(R.string.id_interstitial_MX);
            case "miRadio_ES":
                return context.getResources().getString(R.string.id_interstitial_ES);
            case "miRadio_DE":
                return context.getResources().getString(R.string.id_interstitial_DE);
            case "miRadio_PT":
                return context.getResources().getString(R.string.id_interstitial_PT);
            case "miRadio_UK":
                return context.getResources().getString(R.string.id_interstitial_UK);
            case "miRadio_IE":
                return context.getResources().getString(R.string.id_interstitial_IE);
            case "miRadio_IT":
                return context.getResources().getString(R.string.id_interstitial_IT);
            default:
                return "";
        }
    }

    /**
     * Needs no Context because the codes are literals. Most cases return the flavor's suffix
     * unchanged; for example, "miRadio_DE" gives "DE".
     */
    public static String getCountryCode() {
        switch (getFlavor()) {
            case "miRadio_AR":
                return "AR";
            case "miRadio_PE":
                return "PE";
            case "miRadio_CL":
                return "CL";
            case "miRadio_CO":
                return "CO";
            case "miRadio_BR":
                return "BR";
            case "miRadio_VE":
                return "VE";
            case "miRadio_MX":
                return "MX";
            case "miRadio_ES":
                return "ES";
            case "miRadio_DE":
                return "DE";
            case "miRadio_PT":
                return "PT";
            // The flavor suffix is UK, but the returned code is "GB", the ISO 3166-1 alpha-2 code
            // for the United Kingdom. The code therefore cannot be derived by cutting the suffix
            // off the flavor string.
            case "miRadio_UK":
                return "GB";
            case "miRadio_IE":
                return "IE";
            case "miRadio_IT":
                return "IT";
            // Unmatched flavors give "" rather than a fallback country, unlike getPlayerClass,
            // which defaults to the ES player.
            default:
                return "";
        }
    }

    /**
     * Case for case, it reads the same SubjectSolicitarEmisora_ keys as getStationRequestSubject,
     * so both return identical text for any flavor. A change to one mapping has to be copied to
     * the other to keep them in step.
     */
    public static String getStationRequestSubjectText(Context context) {
        switch (getFlavor()) {
            case "miRadio_AR":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_AR);
            case "miRadio_PE":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_PE);
            case "miRadio_CL":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_CL);
            case "miRadio_CO":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_CO);
            case "miRadio_BR":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_BR);
            case "miRadio_VE":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_VE);
            case "miRadio_MX":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_MX);
            case "miRadio_ES":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_ES);
            case "miRadio_DE":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_DE);
            case "miRadio_PT":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_PT);
            case "miRadio_UK":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_UK);
            case "miRadio_IE":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_IE);
            case "miRadio_IT":
                return context.getResources().getString(R.string.SubjectSolicitarEmisora_IT);
            default:
                return "";
        }
    }

    /**
     * Returns the urlfichDestacadas_ resource for the flavor: urlfichDestacadas_DE for
     * "miRadio_DE", and "" for an unmatched flavor.
     */
    public static String getFeaturedUrl(Context context) {
        switch (getFlavor()) {
            case "miRadio_AR":
                return context.getResources().getString(R.string.urlfichDestacadas_AR);
            case "miRadio_PE":
                return context.getResources().getString(R.string.urlfichDestacadas_PE);
            case "miRadio_CL":
                return context.getResources().getString(R.string.urlfichDestacadas_CL);
            case "miRadio_CO":
                return context.getResources().getString(R.string.urlfichDestacadas_CO);
            case "miRadio_BR":
                return context.getResources().getString(R.string.urlfichDestacadas_BR);
            case "miRadio_VE":
                return context.getResources().getString(R.string.urlfichDestacadas_VE);
            case "miRadio_MX":
                return context.getResources().getString(R.string.urlfichDestacadas_MX);
            case "miRadio_ES":
                return context.getResources().getString(R.string.urlfichDestacadas_ES);
            case "miRadio_DE":
                return context.getResources().getString(R.string.urlfichDestacadas_DE);
            case "miRadio_PT":
                return context.getResources().getString(R.string.urlfichDestacadas_PT);
            case "miRadio_UK":
                return context.getResources().getString(R.string.urlfichDestacadas_UK);
            case "miRadio_IE":
                return context.getResources().getString(R.string.urlfichDestacadas_IE);
            case "miRadio_IT":
                return context.getResources().getString(R.string.urlfichDestacadas_IT);
            default:
                return "";
        }
    }

    /**
     * Has twelve cases rather than the thirteen of the neighbouring lookups, and any flavor
     * without a case here gets "" from the default.
     */
    public static String getLocalUrl(Context context) {
        switch (getFlavor()) {
            case "miRadio_AR":
                return context.getResources().getString(R.string.urlfichLocales_AR);
            case "miRadio_PE":
                return context.getResources().getString(R.string.urlfichLocales_PE);
            case "miRadio_CL":
                return context.getResources().getString(R.string.urlfichLocales_CL);
            case "miRadio_CO":
                return context.getResources().getString(R.string.urlfichLocales_CO);
            case "miRadio_BR":
                return context.getResources().getString(R.string.urlfichLocales_BR);
            case "miRadio_VE":
                return context.getResources().getString(R.string.urlfichLocales_VE);
            case "miRadio_MX":
                return context.getResources().getString(R.string.urlfichLocales_MX);
            case "miRadio_ES":
                return context.getResources().getString(R.string.urlfichLocales_ES);
            case "miRadio_DE":
                return context.getResources().getString(R.string.urlfichLocales_DE);
            case "miRadio_PT":
                return context.getResources().getString(R.string.urlfichLocales_PT);
            case "miRadio_UK":
                return context.getResources().getString(R.string.urlfichLocales_UK);
            case "miRadio_IT":
                return context.getResources().getString(R.string.urlfichLocales_IT);
            default:
                return "";
        }
    }

    /**
     * Returns the urlMarket_ string for the flavor. getPlayStoreUrl reads the separate
     * urlPlayStore_ keys, so each of the two returns whatever its own resource holds for that
     * country.
     */
    public static String getMarketUrl(Context context) {
        switch (getFlavor()) {
            case "miRadio_AR":
                return context.getResources().getString(R.string.urlMarket_AR);
            case "miRadio_PE":
                return context.getResources().getString(R.string.urlMarket_PE);
            case "miRadio_CL":
                return context.getResources().getString(R.string.urlMarket_CL);
            case "miRadio_CO":
                return context.getResources().getString(R.string.urlMarket_CO);
            case "miRadio_BR":
                return context.getResources().getString(R.string.urlMarket_BR);
            case "miRadio_VE":
                return context.getResources().getString(R.string.urlMarket_VE);
            case "miRadio_MX":
                return context.getResources().getString(R.string.urlMarket_MX);
            case "miRadio_ES":
                return context.getResources().getString(R.string.urlMarket_ES);
            case "miRadio_DE":
                return context.getResources().getString(R.string.urlMarket_DE);
            case "miRadio_PT":
                return context.getResources().getString(R.string.urlMarket_PT);
            case "miRadio_UK":
                return context.getResources().getString(R.string.urlMarket_UK);
            case "miRadio_IE":
                return context.getResources().getString(R.string.urlMarket_IE);
            case "miRadio_IT":
                return context.getResources().getString(R.string.urlMarket_IT);
            default:
                return "";
        }
    }

    /**
     * The last of the per-flavor lookups, with the same thirteen cases and the same "" default.
     * For the current flavor it resolves urlPlayStore_DE.
     */
    public static String getPlayStoreUrl(Context context) {
        switch (getFlavor()) {
            case "miRadio_AR":
                return context.getResources().getString(R.string.urlPlayStore_AR);
            case "miRadio_PE":
                return context.getResources().getString(R.string.urlPlayStore_PE);
            case "miRadio_CL":
                return context.getResources().getString(R.string.urlPlayStore_CL);
            case "miRadio_CO":
                return context.getResources().getString(R.string.urlPlayStore_CO);
            case "miRadio_BR":
                return context.getResources().getString(R.string.urlPlayStore_BR);
            case "miRadio_VE":
                return context.getResources().getString(R.string.urlPlayStore_VE);
            case "miRadio_MX":
                return context.getResources().getString(R.string.urlPlayStore_MX);
            case "miRadio_ES":
                return context.getResources().getString(R.string.urlPlayStore_ES);
            case "miRadio_DE":
                return context.getResources().getString(R.string.urlPlayStore_DE);
            case "miRadio_PT":
                return context.getResources().getString(R.string.urlPlayStore_PT);
            case "miRadio_UK":
                return context.getResources().getString(R.string.urlPlayStore_UK);
            case "miRadio_IE":
                return context.getResources().getString(R.string.urlPlayStore_IE);
            case "miRadio_IT":
                return context.getResources().getString(R.string.urlPlayStore_IT);
            default:
                return "";
        }
    }
}

/*
 * Holds the branding colours, company and product names, help and marketing links, support email,
 * version numbers and the QA-only sentinel and key as plain mutable properties. The constructor
 * calls set(), so every String starts empty, the offset starts at 0.0, the flag starts false and
 * each version field gets its own new DittoVersion. After that, no getter returns null unless a
 * setter was passed null. toString() logs the same newline-separated text it returns, and adds
 * sentinel and key only when Constants.QA_USAGE is true.
 */
package com.ixverix.dittosenderlib;

public class DittoCustomization {
    /**
     * Log tag used only by the debug call in toString().
     */
    private static final String TAG = "DT-Custom";

    private String brandingBackgroundColorBegin;
    private String brandingBackgroundColorEnd;
    /**
     * Plain double with no range check; set() resets it to 0.0, which toString() prints as "0.0".
     */
    private double brandingBackgroundColorOffset;
    private String brandingConnectButtonBackgroundColor;
    private String brandingConnectButtonTextColor;
    private String brandingConnectText;
    private String brandingConnectTextColor;
    /**
     * Its setter is setCustomBrandingConnectCodeTerm, not setBrandingConnectCodeTerm, so a search
     * for the usual setter name will not find it.
     */
    private String brandingConnectCodeTerm;
    private String brandingHighlightColor;
    private String companyDisplayName;
    private String companyLongName;
    private String companyShortName;
    private String helpURL;
    private String key;
    private String marketingURL;
    /**
     * The four DittoVersion fields are replaced with new objects on every set(), so a reference
     * taken from a getter before a reset keeps the old object.
     */
    private DittoVersion minimumVersionDTSSP;
    private DittoVersion minimumVersionSSP;
    private String productDisplayName;
    private String productShortName;
    /**
     * Sentinel and key are the only fields left out of toString() unless Constants.QA_USAGE is
     * true.
     */
    private String sentinel;
    private String supportEmail;
    private DittoVersion versionDTSSP;
    private DittoVersion versionSSP;
    private boolean infoButtonOpensHelpURL;

    /**
     * Delegating to set() means a new instance never holds null fields.
     */
    public DittoCustomization() {
        set();
    }

    /**
     * The text is built twice, once for the log and once for the return value, so a field added to
     * one expression must be added to the other too or the log and result will differ. For a fresh
     * instance, each String adds an empty line, the flag adds "false", the offset adds "0.0", and
     * each version line comes from Utilities.getIdentifier.
     */
    public String toString() {
        Logger.d(TAG,  "\n" + getBrandingBackgroundColorBegin() +
                "\n" + getBrandingBackgroundColorEnd() +
                "\n" + getBrandingConnectButtonBackgroundColor() +
                "\n" + getBrandingConnectButtonTextColor() +
                "\n" + getBrandingConnectText() +
                "\n" + getBrandingConnectTextColor() +
                "\n" + getBrandingHighlightColor() +
                "\n" + getCompanyDisplayName() +
                "\n" + getCompanyLongName() +
                "\n" + getCompanyShortName() +
                "\n" + getProductDisplayName() +
                "\n" + getProductShortName() +
                "\n" + getHelpURL() +
                "\n" + getMarketingURL() +
                "\n" + getInfoButtonOpensHelpURL() +
                "\n" + getBrandingBackgroundColorOffset() +
                "\n" + Utilities.getIdentifier(getVersionDTSSP()) +
                "\n" + Utilities.getIdentifier(getVersionSSP()) +
                "\n" + Utilities.getIdentifier(getMinimumVersionDTSSP()) +
                "\n" + Utilities.getIdentifier(getMinimumVersionSSP()) +
                "\n" + getBrandingConnectCodeTerm() +
                "\n" + getSupportEmail() +
                "\n" + ( Constants.QA_USAGE? getSentinel() +
                "\n" + getKey() + "\n" : "" ) );
        // Mirrors the logged expression exactly, in the same field order. When QA_USAGE is on, the
        // result ends with sentinel, key and a trailing newline.
        return( "\n" + getBrandingBackgroundColorBegin() +
                "\n" + getBrandingBackgroundColorEnd() +
                "\n" + getBrandingConnectButtonBackgroundColor() +
                "\n" + getBrandingConnectButtonTextColor() +
                "\n" + getBrandingConnectText() +
                "\n" + getBrandingConnectTextColor() +
                "\n" + getBrandingHighlightColor() +
                "\n" + getCompanyDisplayName() +
                "\n" + getCompanyLongName() +
                "\n" + getCompanyShortName() +
                "\n" + getProductDisplayName() +
                "\n" + getProductShortName() +
                "\n" + getHelpURL() +
                "\n" + getMarketingURL() +
                "\n" + getInfoButtonOpensHelpURL() +
                "\n" + getBrandingBackgroundColorOffset() +
                "\n" + Utilities.getIdentifier(getVersionDTSSP()) +
                "\n" + Utilities.getIdentifier(getVersionSSP()) +
                "\n" + Utilities.getIdentifier(getMinimumVersionDTSSP()) +
                "\n" + Utilities.getIdentifier(getMinimumVersionSSP()) +
                "\n" + getBrandingConnectCodeTerm() +
                "\n" + getSupportEmail() +
                "\n" + ( Constants.QA_USAGE? getSentinel() +
                "\n" + getKey() + "\n" : "" ) );
    }

    /**
     * Resets every field, so it can be called at any time to clear an instance. Each setter
     * assigns one field independently, so the order of these calls has no effect.
     */
    public void set() {
        setBrandingBackgroundColorBegin( "" );
        setBrandingBackgroundColorEnd( "" );
        setBrandingConnectButtonBackgroundColor( "" );
        setBrandingConnectButtonTextColor( "" );
        setBrandingConnectText( "" );
        setBrandingConnectTextColor( "" );
        setBrandingHighlightColor( "" );
        setCompanyDisplayName( "" );
        setCompanyLongName( "" );
        setCompanyShortName( "" );
        setProductDisplayName( "" );
        setProductShortName( "" );
        setHelpURL( "" );
        setMarketingURL( "" );
        setInfoButtonOpensHelpURL( false );
        setBrandingBackgroundColorOffset( 0.0 );
        // A separate DittoVersion for each of the four fields keeps them from aliasing one shared
        // object after a reset.
        setVersionDTSSP( new DittoVersion() );
        setVersionSSP( new DittoVersion() );
        setMinimumVersionDTSSP( new DittoVersion() );
        setMinimumVersionSSP( new DittoVersion() );
        setSentinel( "" );
        setKey( "" );
        // This call is the one that resets brandingConnectCodeTerm, because its setter uses the
        // Custom prefix.
        setCustomBrandingConnectCodeTerm( "" );
        setSupportEmail( "" );
    }

    /**
     * Getters return the stored references directly, so a DittoVersion obtained here is the same
     * object the instance holds.
     */
    public String getBrandingBackgroundColorBegin() { return this.brandingBackgroundColorBegin; }
    public String getBrandingBackgroundColorEnd() { return this.brandingBackgroundColorEnd; }
    public double getBrandingBackgroundColorOffset() { return this.brandingBackgroundColorOffset; }
    public String getBrandingConnectButtonBackgroundColor() { return this.brandingConnectButtonBackgroundColor; }
    public String getBrandingConnectButtonTextColor() { return this.brandingConnectButtonTextColor; }
    public String getBrandingConnectCodeTerm() { return this.brandingConnectCodeTerm; }
    public String getBrandingConnectText() { return this.brandingConnectText; }
    public String getBrandingConnectTextColor() { return this.brandingConnectTextColor; }
    public String getBrandingHighlightColor() { return this.brandingHighlightColor; }
    public String getCompanyDisplayName() { return this.companyDisplayName; }
    public String getCompanyLongName() { return this.companyLongName; }
    public String getCompanyShortName() { return this.companyShortName; }
    public String getHelpURL() { return this.helpURL; }
    public boolean getInfoButtonOpensHelpURL() { return this.infoButtonOpensHelpURL; }
    public String getKey() { return this.key; }
    public String getMarketingURL() { return this.marketingURL; }
    public DittoVersion getMinimumVersionDTSSP() { return this.minimumVersionDTSSP; }
    public DittoVersion getMinimumVersionSSP() { return this.minimumVersionSSP; }
    public String getProductDisplayName() { return this.productDisplayName; }
    public String getProductShortName() { return this.productShortName; }
    public String getSentinel() { return this.sentinel; }
    public String getSupportEmail() { return this.supportEmail; }
    public DittoVersion getVersionDTSSP() { return this.versionDTSSP; }
    public DittoVersion getVersionSSP() { return this.versionSSP; }

    /**
     * Setters assign with no validation or copying. A null String is stored as given and appears
     * as "null" in the toString() text.
     */
    public void setBrandingBackgroundColorBegin( String brandingBackgroundColorBegin ) { this.brandingBackgroundColorBegin = brandingBackgroundColorBegin; }
    public void setBrandingBackgroundColorEnd( String brandingBackgroundColorEnd ) { this.brandingBackgroundColorEnd = brandingBackgroundColorEnd; }
    public void setBrandingBackgroundColorOffset( double brandingBackgroundColorOffset ) { this.brandingBackgroundColorOffset = brandingBackgroundColorOffset; }
    public void setBrandingConnectButtonBackgroundColor( String brandingConnectButtonBackgroundColor ) { this.brandingConnectButtonBackgroundColor = brandingConnectButtonBackgroundColor; }
    public void setBrandingConnectButtonTextColor( String brandingConnectButtonTextColor ) { this.brandingConnectButtonTextColor = brandingConnectButtonTextColor; }
    public void setBrandingConnectText( String brandingConnectText ) { this.brandingConnectText = brandingConnectText; }
    public void setBrandingConnectTextColor( String brandingConnectTextColor ) { this.brandingConnectTextColor = brandingConnectTextColor; }
    public void setBrandingHighlightColor( String brandingHighlightColor ) { this.brandingHighlightColor = brandingHighlightColor; }
    public void setCompanyDisplayName( String companyDisplayName ) { this.companyDisplayName = companyDisplayName; }
    public void setCompanyLongName( String companyLongName ) { this.companyLongName = companyLongName; }
    public void setCompanyShortName( String companyShortName ) { this.companyShortName = companyShortName; }
    /**
     * The name differs from its getter, getBrandingConnectCodeTerm, but it writes the same field.
     */
    public void setCustomBrandingConnectCodeTerm( String brandingConnectCodeTerm ) { this.brandingConnectCodeTerm = brandingConnectCodeTerm; }
    public void setHelpURL( String helpURL ) { this.helpURL = helpURL; }
    public void setInfoButtonOpensHelpURL( boolean infoButtonOpensHelpURL ) { this.infoButtonOpensHelpURL = infoButtonOpensHelpURL; }
    public void setKey( String key ) { this.key = key; }
    public void setMarketingURL( String marketingURL ) { this.marketingURL = marketingURL; }
    public void setMinimumVersionDTSSP( DittoVersion minimumVersionDTSSP ) { this.minimumVersionDTSSP = minimumVersionDTSSP; }
    public void setMinimumVersionSSP( DittoVersion minimumVersionSSP ) { this.minimumVersionSSP = minimumVersionSSP; }
    /**
     * The parameter is named productName, but it sets productDisplayName.
     */
    public void setProductDisplayName( String productName ) { this.productDisplayName = productName; }
    public void setProductShortName( String productShortName ) { this.productShortName = productShortName; }
    public void setSentinel( String sentinel) { this.sentinel = sentinel; }
    public void setSupportEmail( String supportEmail ) { this.supportEmail = supportEmail; }
    public void setVersionDTSSP( DittoVersion versionDTSSP ) { this.versionDTSSP = versionDTSSP; }
    public void setVersionSSP( DittoVersion versionSSP ) { this.versionSSP = versionSSP; }
}

package com.lanritec.belvarex.priv.mobile.build;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.mobile.fonts.FontDefinition;
import com.lanritec.belvarex.pub.util.PRFile;

import java.util.List;

/**
 * Builder of the build service server customization data.
 */
public interface CustomizationBuilder
{

    /** Module copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2016  Example Vendor Ltd.";

    /** Module version identification. */
    public static final String VERSION = ModuleVersion.register("$Id: CustomizationBuilder.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Configure customization for requested platform name.
     *
     * @param platform
     *            the platform name
     * @return the customization builder
     */
    public CustomizationBuilder withPlatform(
        String platform);

    /**
     * Configure customization for requested application artifact base name.
     *
     * @param artifactBaseName
     *            the application artifact base name
     * @return the customization builder
     */
    public CustomizationBuilder withArtifactBaseName(
        String artifactBaseName);

    /**
     * Configure customization for requested application name.
     *
     * @param applicationName
     *            the application name
     * @return the customization builder
     */
    public CustomizationBuilder withApplicationName(
        String applicationName);

    /**
     * Configure customization for requested application identifier name.
     *
     * @param applicationIdentifier
     *            the application identifier
     * @return the customization builder
     */
    public CustomizationBuilder withApplicationIdentifier(
        String applicationIdentifier);

    /**
     * Configure host and port for alternative configuration.
     *
     * @param host
     *            the host name or IP address of alternative application server
     * @param port
     *            the port
     * @return the customization builder
     */
    public CustomizationBuilder withAlternativeHostAndPort(
        String host,
        Integer port);

    /**
     * Configure application URL.
     *
     * @param url
     *            the application URL
     * @param isPrimary
     *            true, if url is primary
     * @return the customization builder
     */
    public CustomizationBuilder withApplicationUrl(
        String url,
        boolean isPrimary);

    /**
     * Configure application queries schemes.
     *
     * @param querySchemes
     *            the query schemes string
     * @return the customization builder
     */
    public CustomizationBuilder withApplicationQueriesSchemes(
        String querySchemes);

    /**
     * Configure application version.
     *
     * @param version
     *            the version
     * @return the customization builder
     */
    public CustomizationBuilder withVersion(
        String version);

    /**
     * Configure build version.
     *
     * @param buildVersion
     *            the build version
     * @return the customization builder
     */
    public CustomizationBuilder withBuildVersion(
        String buildVersion);

    /**
     * Configure application orientation setting.
     *
     * @param orientation
     *            the application orientation
     * @return the customization builder
     */
    public CustomizationBuilder withOrientation(
        String orientation);

    /**
     * Configure application authentication on each start.
     *
     * @param authenticationOnEachStart
     *            if authentication will be required on each application start
     * @return the customization builder
     */
    public CustomizationBuilder withAuthenticationOnEachStart(
        boolean authenticationOnEachStart);

    /**
     * Configure application debugging setting.
     *
     * @param debugging
     *            the debugging setting
     * @return the customization builder
     */
    public CustomizationBuilder withDebugging(
        boolean debugging);

    /**
     * Configure application logging level.
     *
     * @param loggingLevel
     *            the logging level
     * @return the customization builder
     */
    public CustomizationBuilder withLoggingLevel(
        String loggingLevel);

    /**
     * Configure application module excluded from build.
     *
     * @param moduleName
     *            the module name
     * @return the customization builder
     */
    public CustomizationBuilder withModuleExcluded(
        String moduleName);

    /**
     * Configure application authentication type.
     *
     * @param authenticationType
     *            the authentication type
     * @return the customization builder
     */
    public CustomizationBuilder withAuthenticationType(
        String authenticationType);

    /**
     * Configure authentication servlet name.
     *
     * @param servletName
     *            the servlet name
     * @return the customization builder
     */
    public CustomizationBuilder withAuthenticationServletName(
        String servletName);

    /**
     * Configure OAuth2 grant type.
     *
     * @param grantType
     *            the grant type
     * @return the customization builder
     */
    public CustomizationBuilder withOAuth2GrantType(
        String grantType);

    /**
     * Configure OAuth2 client id.
     *
     * @param clientId
     *            the client id
     * @return the customization builder
     */
    public CustomizationBuilder withOAuth2ClientId(
        String clientId);

    /**
     * Configure OAuth2 client secret.
     *
     * @param clientSecret
     *            the client secret
     * @return the customization builder
     */
    public CustomizationBuilder withOAuth2ClientSecret(
        String clientSecret);

    /**
     * Configure OAuth2 token endpoint.
     *
     * @param tokenEndpoint
     *            the token endpoint
     * @return the customization builder
     */
    public CustomizationBuilder withOAuth2TokenEndpoint(
        String tokenEndpoint);

    /**
     * Configure OAuth2 authorization endpoint.
     *
     * @param authorizationEndpoint
     *            the authorization endpoint
     * @return the customization builder
     */
    public CustomizationBuilder withOAuth2AuthorizationEndpoint(
        String authorizationEndpoint);

    /**
     * Configure OAuth2 user info endpoint.
     *
     * @param userInfoEndpoint
     *            the user info endpoint
     * @return the customization builder
     */
    public CustomizationBuilder withOAuth2UserInfoEndpoint(
        String userInfoEndpoint);

    /**
     * Configure OAuth2 revocation endpoint.
     *
     * @param tokenRevocationEndpoint
     *            the revocation endpoint
     * @return the customization builder
     */
    public CustomizationBuilder withOAuth2TokenRevocationEndpoint(
        String tokenRevocationEndpoint);

    /**
     * Configure OAuth2 redirect URI.
     *
     * @param redirectUri
     *            the redirect URI
     * @return the customization builder
     */
    public CustomizationBuilder withOAuth2RedirectUri(
        String redirectUri);

    /**
     * Configure OAuth2 scope.
     *
     * @param scope
     *            the scope
     * @return the customization builder
     */
    public CustomizationBuilder withOAuth2Scope(
        String scope);

    /**
     * Configure OAuth2 service alias.
     *
     * @param serviceAlias
     *            the service alias
     * @return the customization builder
     */
    public CustomizationBuilder withOAuth2ServiceAlias(
        String serviceAlias);

    /**
     * Configure application anonymous access setting.
     *
     * @param anonymousAccess
     *            the anonymous access setting
     * @return the customization builder
     */
    public CustomizationBuilder withAnonymousAccess(
        boolean anonymousAccess);

    /**
     * Configure application pin authentication setting.
     *
     * @param authenticationPinEnabled
     *            the pin authentication setting
     * @return the customization builder
     */
    public CustomizationBuilder withAuthenticationPinEnabled(
        boolean authenticationPinEnabled);

    /**
     * Configure application pin setting.
     *
     * @param pinLength
     *            pin length
     * @return the customization builder
     */
    public CustomizationBuilder withAuthenticationPinLength(
        String pinLength);

    /**
     * Configure application biometric authentication setting.
     *
     * @param authenticationBiometricEnabled
     *            the biometric authentication setting
     * @return the customization builder
     */
    public CustomizationBuilder withAuthenticationBiometricEnabled(
        boolean authenticationBiometricEnabled);

    /**
     * Configure application authentication inactivity setting.
     *
     * @param authenticationInactivityTimeout
     *            the authentication inactivity setting
     * @return the customization builder
     */
    public CustomizationBuilder withAuthenticationInactivityTimeout(
        String authenticationInactivityTimeout);

    /**
     * Configure application authentication login timeout setting.
     *
     * @param authenticationLoginTimeout
     *            the authentication login timeout setting
     * @return the customization builder
     */
    public CustomizationBuilder withAuthenticationLoginTimeout(
        String authenticationLoginTimeout);

    /**
     * Configure application splash screen background color.
     *
     * @param splashScreenBackgroundColor
     *            the splash screen background color
     * @return the customization builder
     */
    public CustomizationBuilder withSplashScreenBackgroundColor(
        String splashScreenBackgroundColor);

    /**
     * Configure common application parameter.
     *
     * @param name
     *            the parameter name
     * @param value
     *            the parameter value
     * @return the customization builder
     */
    public CustomizationBuilder withCommonParameter(
        String name,
        String value);

    /**
     * Configure Android application parameter.
     *
     * @param name
     *            the parameter name
     * @param value
     *            the parameter value
     * @return the customization builder
     */
    public CustomizationBuilder withAndroidParameter(
        String name,
        String value);

    /**
     * Configure iOS application parameter.
     *
     * @param name
     *            the parameter name
     * @param value
     *            the parameter value
     * @return the customization builder
     */
    public CustomizationBuilder withIosParameter(
        String name,
        String value);

    /**
     * Configure application with code signing certificate.
     *
     * @param zipdata
     *            the certificate ZIP file data content
     * @return the customization builder
     */
    public CustomizationBuilder withCodeSigningCertificate(
        byte[] zipdata);

    /**
     * Configure application with FCM JSON file.
     *
     * @param jsonfile
     *            the FCM JSON file content
     * @return the customization builder
     */
    public CustomizationBuilder withFCMJsonFile(
        byte[] jsonfile);

    /**
     * Configure initial mobile widget skin file.
     *
     * @param zipdata
     *            the initial mobile widget skin ZIP file data content
     * @return the customization builder
     */
    public CustomizationBuilder withInitialSkinFile(
        byte[] zipdata);

    /**
     * Configure application with packaging bundle.
     *
     * @param packagingBundle
     *            the packaging bundle
     * @return the customization builder
     */
    public CustomizationBuilder withPackagingBundle(
        String packagingBundle);

    /**
     * Configure application with code signing certificate password.
     *
     * @param codeSigningCertificatePassword
     *            the code signing certificate password
     * @return the customization builder
     */
    public CustomizationBuilder withCodeSigningCertificatePassword(
        String codeSigningCertificatePassword);

    /**
     * Configure application with mobile provisioning profile.
     *
     * @param mobileprovisioning
     *            the provisioning profile file
     * @return the customization builder
     */
    public CustomizationBuilder withMobileProvisioning(
        byte[] mobileprovisioning);

    /**
     * Configure application with widget provisioning profile.
     *
     * @param widgetprovisioning
     *            the widget profile file
     * @return the customization builder
     */
    public CustomizationBuilder withWidgetProvisioning(
        byte[] widgetprovisioning);

    /**
     * Configure application with template.
     *
     * @param zipdata
     *            the customization template ZIP file data content
     * @return the customization builder
     */
    public CustomizationBuilder withCustomizationTemplate(
        byte[] zipdata);

    /**
     * Configure temporary folder to locate temporary build data files.
     *
     * @param temporaryFolder
     *            the temporary folder
     * @return the customization builder
     */
    public CustomizationBuilder withTemporaryFolder(
        PRFile temporaryFolder);

    /**
     * Configure application with support unsigned iOS application.
     *
     * @param unsignedApp
     *            the unsigned iOS application setting
     * @return the customization builder
     */
    public CustomizationBuilder withIosUnsignedApp(
        boolean unsignedApp);

    /**
     * Configure access group name for end user authentication.
     *
     * @param accessGroup
     *            the access group name
     * @return the customization builder
     */
    public CustomizationBuilder withAccessGroup(
        String accessGroup);

    /**
     * Configure whether offline capability is enabled.
     *
     * @param offlineEnabled
     *            the offline capability setting
     * @return the customization builder
     */
    public CustomizationBuilder withOfflineEnabled(
        boolean offlineEnabled);

    /**
     * Configure whether clientstore capability is enabled.
     *
     * @param clientstoreEnabled
     *            the clientstore capability setting
     * @return the customization builder
     */
    public CustomizationBuilder withClientstoreEnabled(
        boolean clientstoreEnabled);

    /**
     * Configure the PMC portal to use.
     *
     * @param portal
     *            the PMC portal to use
     * @return the customization builder
     */
    public CustomizationBuilder withPortal(
        String portal);

    /**
     * Configure the style to show items in a list such as left-aligned, right-aligned, left-aligned text with a big icon,
     * etc.
     *
     * @param itemStyle
     *            the style to show items such as left, right, centerleft
     * @return the customization builder
     */
    public CustomizationBuilder withItemStyle(
        String itemStyle);

    /**
     * Configure the rule associated with shortcutname.
     *
     * @param shortcutName
     *            the shortcutname
     * @param rule
     *            the rule to apply
     * @return the customization builder
     */
    public CustomizationBuilder withNavigationRule(
        String shortcutName,
        String rule);

    /**
     * Configure whether the device has the pull to refresh option enabled.
     *
     * @param supportsPullToRefresh
     *            the pull to refresh enable flag
     * @return the customization builder
     */
    public CustomizationBuilder withPullToRefresh(
        boolean supportsPullToRefresh);

    /**
     * Configure the pin mode for device authentication.
     *
     * @param pinMode
     *            the pin mode setting: provide and verify, provide an unlock
     * @return the customization builder
     */
    public CustomizationBuilder withPinMode(
        String pinMode);

    /**
     * Configure layout type the device/application will use.
     *
     * @param layoutType
     *            the layout type
     * @return the customization builder
     */
    public CustomizationBuilder withLayoutType(
        String layoutType);

    /**
     * Configure to hide the headerbar or not.
     *
     * @param headerBarHidden
     *            the hidden header bar flag
     * @return the customization builder
     */
    public CustomizationBuilder withHeaderHidden(
        boolean headerBarHidden);

    /**
     * Configure whether the device supports action sheets.
     *
     * @param actionSheetsSupported
     *            the action sheets supported flag
     * @return the customization builder
     */
    public CustomizationBuilder withActionSheets(
        boolean actionSheetsSupported);

    /**
     * Configure fonts data for the build.
     *
     * @param fonts
     *            the fonts data list
     * @return the customization builder
     */
    public CustomizationBuilder withFonts(
        List<FontDefinition> fonts);

    /**
     * Configure icons mapping.
     *
     * @param iconsMapping
     *            the icons mapping data
     * @return the customization builder
     */
    public CustomizationBuilder withIconsMapping(
        String iconsMapping);

    /**
     * Configure option: hiding top and bottom bar on viewport scroll.
     *
     * @param hidingBarsOnScroll
     *            the hiding top and bottom bar on viewport scroll option
     * @return the customization builder
     */
    public CustomizationBuilder withHidingBarsOnScroll(
        boolean hidingBarsOnScroll);

    /**
     * Create customization data from given settings.
     *
     * @return the instance of build customization data
     * @throws BuildServerClientException
     *             the build service client exception
     */
    public CustomizationData build()
        throws BuildServerClientException;

    /**
     * Clean data.
     *
     * @throws BuildServerClientException
     *             the build server client exception
     */
    public void clean()
        throws BuildServerClientException;

}

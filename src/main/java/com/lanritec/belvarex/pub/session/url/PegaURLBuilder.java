package com.lanritec.belvarex.pub.session.url;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Builder for a Pega URL. This Builder allows an API-native and language-native way
 * to assemble a URL that follows Pega-specific conventions and rules.
 *
 * While there is the validation in place that it is possible to build a syntactically correct 
 * Pega URL, the semantic validation would also need to happen to guarantee that it would also mean something.
 * The AccessGroup has to have the corresponding entry in the applicationServlets in Pega
 * The requestor type / authentication scheme has to match the accessGroup (to avoid the "You are not authorized .." errors)
 *
 * Example:
 *  builder.useCurrentContext()
 *         .currentServlet()
 *         .currentApplication()
 *         .withAccessGroup("PEGATEST");
 */
public interface PegaURLBuilder {

    /**
     * Each component interface returns the next one, so the fluent chain moves through servlet,
     * application and access group steps.
     */
    public static final String VERSION = ModuleVersion.register("$Id:$");

    interface IBuilder {
        /**
         * Build is available from the application step onward, so later parts of the URL may be
         * left out.
         */
        String build();
    }

    // ------------------------------------------ Components ------------------------------------------

    IServletComponent useCurrentContext();

    /**
     * A public link goes straight to the application step, skipping the servlet choice.
     */
    IApplicationAliasComponent usePublicLink();

    interface IServletComponent {

        IApplicationAliasComponent currentServlet();

        IApplicationAliasComponent withServlet(final String servletName);

        /**
         * An alternative to choosing a servlet by name or taking the current one.
         */
        IApplicationAliasComponent withAuthenticationAlias(final String authenticationAlias);
    }

    interface IApplicationAliasComponent extends IBuilder {

        IAccessGroupComponent withApplication(final String applicationName, final String applicationVersion);

        IAccessGroupComponent currentApplication();

        /**
         * A third way to choose the application, next to naming it or taking the current one.
         */
        IAccessGroupComponent currentApplicationWithUniqueId();
    }

    interface IAccessGroupComponent extends IBuilder {

        /**
         * The builder checks syntax only; the access group must also match an application servlet
         * entry and the requestor type to be usable.
         */
        IThreadComponent withAccessGroup(final String accessGroup);

        IThreadComponent currentAccessGroup();
    }

}

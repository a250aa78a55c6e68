package com.lanritec.platform.search.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

/**
 * An external storage service, such as PegaBI or the Search and Reporting service.
 *
 */
public interface ExternalStorageService {

    /**
     * Returns string representation for the external storage service.
     *
     * @return For PegaBI it is "BI" and for Standalone it is "SRS"
     */
    String getPrefix();

    /**
     * Returns auto publish value for the external storage service.
     *
     * @return For PegaBI it is false. ESS is true.
     */
    default boolean isAutoPublishSupported() {
       // The default only reports support; implementors that cannot auto publish must override it,
       // as the PegaBI constant in the enum does by passing false. Existing implementations that
       // rely on this default get true without declaring it.
       return true;
    }

    /**
     * Qualifier for the Search and Reporting service.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.PARAMETER})
    @Qualifier
    @interface SearchAndReportingService {
    }

    /**
     * Qualifier for the PegaBI service.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.PARAMETER})
    @Qualifier
    @interface PegaBI {
    }

}

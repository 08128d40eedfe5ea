/*
 * Stand-in for the maker's file service (ODFS) starter: registers the upload client, its folder
 * from the property odfs.upload.dir (default: odfs under the temp folder).
 */
package com.calvatro.architecture.odfs.upload.client;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OdfsClientAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public OdfsUploadClient odfsUploadClient(@Value("${odfs.upload.dir:${java.io.tmpdir}/odfs}") String folder) {
        return new OdfsUploadClient(folder);
    }
}

/*
 * Loads the code entries of a pool, optionally filtered by category, language and company.
 */
package com.calvatro.project.support.config.code;

import java.util.List;

import javax.annotation.Nullable;

public interface IConfigLoader {

    List<Code> list(String pool, @Nullable String category, @Nullable String language, @Nullable Long companyId);

}

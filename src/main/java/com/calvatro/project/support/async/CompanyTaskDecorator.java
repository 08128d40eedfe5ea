/*
 * Task decorator preset with a single step that propagates the company id.
 */
package com.calvatro.project.support.async;

import com.google.common.collect.Lists;

public class CompanyTaskDecorator extends ProjectTaskDecorator {
    public CompanyTaskDecorator() {
        super(Lists.newArrayList(new CompanyIdRun()));
    }
}

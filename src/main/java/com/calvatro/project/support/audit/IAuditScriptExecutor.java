/*
 * Evaluates a configured script against named context values and returns its result.
 */
package com.calvatro.project.support.audit;

import java.util.Map;

public interface IAuditScriptExecutor {
    Object execute(String script, Map<String, Object> context);
}

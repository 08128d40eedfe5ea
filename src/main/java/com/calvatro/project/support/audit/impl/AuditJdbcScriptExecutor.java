/*
 * Evaluates script text with the JavaScript engine from the JDK's script engine manager, exposing
 * each entry of the caller's map as a script variable. A script that fails to evaluate is tried
 * once more wrapped in parentheses, so object-literal text can be evaluated as an expression.
 */
package com.calvatro.project.support.audit.impl;

import com.calvatro.project.support.audit.IAuditScriptExecutor;

import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

public class AuditJdbcScriptExecutor implements IAuditScriptExecutor {
    private ScriptEngine engine;

    public AuditJdbcScriptExecutor() {
        ScriptEngineManager manager = new ScriptEngineManager();
        // One engine is looked up per executor and reused for every call; each evaluation gets its
        // own fresh context instead.
        engine = manager.getEngineByName("javascript");
    }

    @Override
    public Object execute(String script, Map<String, Object> context) {
        try {
            return doExecute(script, context);
        } catch (ScriptException e) {
            try {
                // For example "{a: 1, b: 2}" is a syntax error as a statement block but evaluates
                // as an object literal once written as "({a: 1, b: 2})".
                return doExecute("(" + script + ")", context);
            } catch (ScriptException re) {
                // The exception from the first attempt is the one chained, not the one from the
                // parenthesised retry.
                throw new RuntimeException("Script config error: " + script, e);
            }
        }
    }

    private Object doExecute(String script, Map<String, Object> in) throws ScriptException {
        // A new context per call means variables a script defines are dropped afterwards and never
        // reach the next evaluation.
        SimpleScriptContext context = new SimpleScriptContext();
        for (Map.Entry<String, Object> entry : in.entrySet()) {
            context.setAttribute(entry.getKey(), entry.getValue(), ScriptContext.ENGINE_SCOPE);
        }
        return engine.eval(script, context);
    }
}

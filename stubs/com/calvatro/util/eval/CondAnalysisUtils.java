/*
 * Stand-in for the maker's utility library, written from its callers in this project: evaluates a
 * condition such as "platformId == 3 and merchantId != null" with Spring's expression language over
 * the given names and values (a name missing from them reads as null).
 */
package com.calvatro.util.eval;

import java.util.Map;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.TypedValue;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class CondAnalysisUtils {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private CondAnalysisUtils() {
    }

    public static boolean eval(String expr, Map<Object, Object> vars) {
        StandardEvaluationContext context = new StandardEvaluationContext(vars);
        context.addPropertyAccessor(new MapAccessor() {
            @Override
            public boolean canRead(EvaluationContext ctx, Object target, String name) {
                return target instanceof Map;
            }

            @Override
            public TypedValue read(EvaluationContext ctx, Object target, String name) {
                return new TypedValue(((Map<?, ?>) target).get(name));
            }
        });
        return Boolean.TRUE.equals(PARSER.parseExpression(expr).getValue(context, Boolean.class));
    }
}

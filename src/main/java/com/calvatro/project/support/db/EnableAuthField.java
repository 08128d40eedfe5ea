package com.calvatro.project.support.db;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记在实体类上，启用标注了 @{@link AuthField} 的实体属性。
 * <pre>
 * &#64;AuthField(value="merchantId", platformId = 3)
 * private Long merchantCompanyId;
 * </pre>
 */
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableAuthField {

}

// Stand-in for the maker's JDBC library (com.calvatro.db), written from its callers in this project.
package com.calvatro.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Column name of an entity field (may be back-quoted, e.g. "`group`"); wins over the column mapper.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	String value();
}

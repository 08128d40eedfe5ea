package com.calvatro.project.message;

import com.calvatro.project.support.session.SessionHelper;
import com.calvatro.util.spring.SpringApplicationContext;

import org.springframework.context.MessageSource;

/**
 * Resolves message keys through the localeMessageSource bean (bundle message/locale) in the
 * session's locale.
 */
public class Messages {

    private Messages() {
    }

    public static String getMsg(String key, Object... params) {
        MessageSource messageSource = SpringApplicationContext.getBean("localeMessageSource", MessageSource.class);
        return messageSource.getMessage(key, params, SessionHelper.getLocale());
    }
}

/*
 * Runtime method annotation naming a handler's response media type; underscores become slashes to
 * form the Content-Type header.
 */
package au.com.dranedex.Util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebContent {
	MediaType value() default MediaType.TEXT_PLAIN;
	
	public enum MediaType{
		TEXT_PLAIN,
		TEXT_XML,
		APPLICATION_JSON,
		TEXT_CSV
	}
}

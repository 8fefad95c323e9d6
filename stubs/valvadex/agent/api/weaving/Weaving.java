// Stands in for the valvadex agent: marks a class that the agent weaves into the class of the same name.
package valvadex.agent.api.weaving;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Weaving {
}

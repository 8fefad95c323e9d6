// Stands in for the valvadex agent: marks a class that the agent weaves into the class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}

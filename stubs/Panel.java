/**
 * Stand-in for the outside promotion service's panel, which GameScreen hands to MenuScreen.init.
 * The service is not part of this project; this panel holds nothing.
 */
public class Panel {
}

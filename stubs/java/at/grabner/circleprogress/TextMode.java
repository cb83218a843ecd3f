// Stand-in for at.grabner.circleprogress.TextMode (the circle progress library, not served): what
// CircleProgressView writes in its middle. This app only uses TEXT: the text given with setText.
package at.grabner.circleprogress;

public enum TextMode {
    TEXT
}

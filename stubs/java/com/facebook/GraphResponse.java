// Stand-in for the Facebook SDK's GraphResponse (com.facebook): the app only receives it; it
// carries nothing.
package com.facebook;

public class GraphResponse {

	GraphResponse() {
	}
}

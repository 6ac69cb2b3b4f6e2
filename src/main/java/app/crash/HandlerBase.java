/*
 * Abstract dispatcher base that also declares delay support; its only constructor ignores the
 * marker argument.
 */
package app.crash;

import intrinsics.DefaultConstructorMarker;

import app.dispatch.DelaySupport;
import app.dispatch.BaseDispatcher;

public abstract class HandlerBase extends BaseDispatcher implements DelaySupport {

	public HandlerBase(DefaultConstructorMarker marker) {
        super();
    }

}

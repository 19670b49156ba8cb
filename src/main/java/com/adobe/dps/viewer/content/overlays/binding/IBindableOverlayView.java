package com.adobe.dps.viewer.content.overlays.binding;

import com.adobe.dps.viewer.articlemodel.MatchOverlayBinding;
import com.adobe.dps.viewer.articlemodel.OnEventOverlayBinding;
import com.adobe.dps.viewer.content.overlays.IOverlayView;
import com.adobe.dps.viewer.signal.Signal;

/**
 * Interface that an overlay view taking part in overlay bindings must implement.
 */
public interface IBindableOverlayView extends IOverlayView {

    /**
     * Registers the children of this view with the given binding action service.
     */
    public void registerChildrenForBinding(OverlayBindingActionService oabs);
    /**
     * This reverses the effect of {@link #registerChildrenForBinding}.
     */
    public void unregisterChildrenForBinding(OverlayBindingActionService oabs);

    /**
     * Signal fired when a property of this view changes.
     */
    public Signal<PropertyChange> getPropertyChangeSignal();

    /**
     * Classes nested in an interface are implicitly public and static, so no enclosing view
     * instance is needed to create one.
     */
    public final class PropertyChange {
        public String name;
        public String value;
    }

    /**
     * Signal fired when an event (for example a gesture) occurs on this view.
     */
    public Signal<Event> getEventSignal();

    /**
     * Carries only the event type; the source view is the one whose signal delivered it.
     */
    public final class Event {
        public OnEventOverlayBinding.Type type;
    }

    /**
     * Invoked whenever a matching action's prerequisite is satisfied or unsatisfied.
     *
     * @param hasSatisfiedPrerequisite Whether the action's prerequisite is satisfied or unsatisfied.
     */
    public void handleMatch(MatchOverlayBinding binding, boolean hasSatisfiedPrerequisite);
}

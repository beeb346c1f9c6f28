// Stand-in for the Firebase components' component: what it provides, needs and how it is made.
package components;

import java.util.Set;

import factories.InstanceFactory;

public final class Component {
    public final String name;
    public final Set<Qualified> providedInterfaces;
    public final Set<Dependency> dependencies;
    public final int instantiation;
    public final int type;
    public final InstanceFactory factory;
    public final Set<Class<?>> publishedEvents;

    /**
     * Public in this stub; the Firebase class's constructor is private, reached through
     * Component.builder().
     */
    public Component(String name, Set<Qualified> providedInterfaces, Set<Dependency> dependencies,
            int instantiation, int type, InstanceFactory factory, Set<Class<?>> publishedEvents) {
        this.name = name;
        this.providedInterfaces = providedInterfaces;
        this.dependencies = dependencies;
        this.instantiation = instantiation;
        this.type = type;
        this.factory = factory;
        this.publishedEvents = publishedEvents;
    }
}

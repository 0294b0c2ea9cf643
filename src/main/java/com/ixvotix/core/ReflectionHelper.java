/*
 * Calls methods by name through reflection, so ad code can use optional libraries without
 * linking them. A MethodBuilder names the method and either a target object or, for a static
 * method, its class, then collects the parameter types and values in order; execute looks the
 * public method up by name and those types and invokes it.
 */
package com.ixvotix.core;

import java.util.ArrayList;

public class ReflectionHelper {
	public static class MethodBuilder {
		private final Object target;
		private final String methodName;
		private Class<?> targetClass;
		private final ArrayList<Class<?>> parameterTypes = new ArrayList<>();
		private final ArrayList<Object> parameters = new ArrayList<>();

		public MethodBuilder(String methodName) {
			this(null, methodName);
		}

		public MethodBuilder(Object target, String methodName) {
			this.target = target;
			this.methodName = methodName;
			this.targetClass = target != null ? target.getClass() : null;
		}

		public MethodBuilder setStatic(Class<?> targetClass) {
			this.targetClass = targetClass;
			return this;
		}

		public MethodBuilder addParameter(Class<?> type, Object value) {
			parameterTypes.add(type);
			parameters.add(value);
			return this;
		}

		/**
		 * Throws when the method is missing or fails; an exception thrown by the method itself
		 * arrives as the cause of an InvocationTargetException.
		 */
		public Object execute() throws Exception {
			return targetClass.getMethod(methodName, parameterTypes.toArray(new Class<?>[0]))
					.invoke(target, parameters.toArray());
		}
	}
}

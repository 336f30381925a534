package com.solvalio.pdf.annotation;

/**
 * Names under which annotations are made: each annotation class tells the factory its name
 * (createAnnotationName) and writes its Subtype for that name.
 */
public class AnnotationFactory {

	/**
	 * The name of a kind of annotation, as the factory knows it (e.g. "text", "caret").
	 */
	public static class AnnotationName {
		private final String name;

		public AnnotationName(String name) {
			this.name = name;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		public boolean equals(Object o) {
			return o instanceof AnnotationName && (name == null ? ((AnnotationName) o).name == null : name.equals(((AnnotationName) o).name));
		}

		public int hashCode() {
			return name == null ? 0 : name.hashCode();
		}

		public String toString() {
			return name;
		}
	}
}

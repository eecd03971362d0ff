package aries.util;

public class PhpParser {
	private PhpParser() {

	}

	/**
	 * Reads descriptions shaped like pkg.Cls.method(n), where n is a parameter count; no types are
	 * available, so each parameter is "Unknown".
	 */
	static final FullMethodDescriptionParser INSTANCE = new FullMethodDescriptionParser() {
		private int getParameterCount(String fullMethodDescription) {
			// 获取参数个数

			// format:xxx(n)
			int paramStart = fullMethodDescription.indexOf('(');
			// Returns 0 when the parentheses are missing or out of order, or when the text between
			// them is not an integer; "a.B.f(2)" gives 2.
			if (paramStart == -1) {
				return 0;
			}

			int paramEnd = fullMethodDescription.indexOf(')');

			if (paramEnd == -1 || paramStart >= paramEnd) {
				// no valid closing parenthesis
				return 0;
			}

			try {
				return Integer.parseInt(fullMethodDescription.substring(paramStart + 1, paramEnd));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		@Override
		public String getReturnTypeDescription(String fullMethodDescription, String def) {
			return "";
		}

		@Override
		public String getAllParameterDescription(String fullMethodDescription, boolean simple) {
			// For example, "a.B.f(3)" gives "(Unknown,Unknown,Unknown)".
			int paramCount = getParameterCount(fullMethodDescription);
			if (paramCount == 0) {
				return "()";
			}

			String param = "(";

			for (int i = 0; i < paramCount; i++) {
				if (i > 0) {
					param += ",";
				}
				param += "Unknown";
			}

			param += ")";
			return param;
		}

		@Override
		public String[] getParameterDescriptionArray(String fullMethodDescription) {
			int paramCount = this.getParameterCount(fullMethodDescription);
			Assertion.check(paramCount >= 0);

			String[] params = new String[paramCount];

			for (int i = 0; i < paramCount; i++) {
				params[i] = "Unknown";
			}

			return params;
		}

		@Override
		public String getMethodName(String fullMethodDescription) {
			// Takes the text between the last dot and "(": "x.y.Cls.m(1)" gives "m"; with no dot
			// it starts at 0.
			int p = fullMethodDescription.lastIndexOf('.');
			int paramStart = fullMethodDescription.indexOf('(');

			if (paramStart != -1) {
				return fullMethodDescription.substring(p + 1, paramStart);
			}

			return fullMethodDescription.substring(p + 1);
		}

		@Override
		public String getPackageName(String fullMethodDescription, String def) {
			// The package ends at the second-to-last dot: "x.y.Cls.m" gives "x.y"; with fewer than
			// two dots, def is returned.
			int classEnd = fullMethodDescription.lastIndexOf('.');
			if (classEnd == -1) {
				return def;
			}

			int packageEnd = fullMethodDescription.lastIndexOf('.', classEnd - 1);
			if (packageEnd == -1) {
				return def;
			}

			return fullMethodDescription.substring(0, packageEnd);
		}

		@Override
		public String getSimpleClassName(String fullMethodDescription, String def) {
			// "x.y.Cls.m" gives "Cls", and "Cls.m" also gives "Cls"; with no dot, def is returned.
			int classEnd = fullMethodDescription.lastIndexOf('.');
			if (classEnd == -1) {
				return def;
			}

			int packageEnd = fullMethodDescription.lastIndexOf('.', classEnd - 1);
			if (packageEnd == -1) {
				return fullMethodDescription.substring(0, classEnd);
			}
			return fullMethodDescription.substring(packageEnd + 1, classEnd);
		}

		@Override
		public String getClassName(String fullMethodDescription, String def) {
			// Keeps everything before the last dot, package included: "x.y.Cls.m(1)" gives
			// "x.y.Cls".
			int s = getMethodNameStart(fullMethodDescription);
			if (s == 0) {
				return def;
			}
			return fullMethodDescription.substring(0, s - 1);
		}

		@Override
		public String getMethodDescription(String fullMethodDescription, String def) {
			int methodStart = getMethodNameStart(fullMethodDescription);

			// Returns the text after the last dot, parameters included, e.g. "m(1)"; with no dot,
			// the whole string.
			return fullMethodDescription.substring(methodStart);
		}

		private int getMethodNameStart(String fullMethodDescription) {
			return fullMethodDescription.lastIndexOf('.') + 1;
		}

		@Override
		public String getClassMethodString(String fullMethodDescription, String classDef, String methodDef) {

			// An empty class name means there is no class part, so the result is just the method
			// text; otherwise it is, e.g., "x.y.Cls m(1)".
			String className = getClassName(fullMethodDescription, "");
			String methodName = getMethodDescription(fullMethodDescription, methodDef);

			if (!className.isEmpty()) {
				return className + " " + methodName;
			} else {
				return methodName;
			}
		}

		@Override
		public boolean isReturnCapturable(String fullMethodDescription) {
			return true;
		}
	};
}

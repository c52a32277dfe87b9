package com.fenvetra.ee.agent.appagent.kernel;

/**
 * A class under a pre-load prefix that the tests put in the agent class loader's jar.
 */
public class KernelProbe {
}

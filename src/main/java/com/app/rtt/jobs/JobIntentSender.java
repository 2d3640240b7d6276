package com.app.rtt.jobs;

/** The same job as JobSendBroadcast, under the name Service_FakeChecker cancels. */
public class JobIntentSender extends JobSendBroadcast {
}

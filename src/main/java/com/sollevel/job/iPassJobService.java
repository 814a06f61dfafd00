package com.sollevel.job;

import android.annotation.TargetApi;
import android.app.job.JobService;

/**
 * Base of the SDK's JobScheduler services.
 */
@TargetApi(21)
public abstract class iPassJobService extends JobService
{
}

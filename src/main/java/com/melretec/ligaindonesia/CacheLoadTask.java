package com.melretec.ligaindonesia;

/**
 * CacheLoadTask is only the type of a field of the Audio screens that is never given a task.
 */
final class CacheLoadTask
{
}

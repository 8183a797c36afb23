/*
 * Describes the RetrievePastNotFinishedJobs network call and parses its reply. getParameters sends
 * the current page and a fixed page size of 100. PastNotFinishedJobsResponse reads the JSON body
 * as a stream: "Success" sets the API flag, each element of "Data" is inflated into a Job, and
 * every other key is skipped.
 */
package com.bradetia.ServiceBridge.job;

import android.support.v4.util.SimpleArrayMap;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.core.network.NetworkRequest;
import com.bradetia.core.network.NetworkResponse;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Response;

public class RetrievePastNotFinishedJobsRequest implements NetworkRequest<RetrievePastNotFinishedJobsRequest.PastNotFinishedJobsResponse>
{
    private int _page = 1;

    @Override
    public SimpleArrayMap<String, String> getParameters()
    {
        // The map is built anew on each call from _page, so setPage only affects requests whose
        // parameters are read after it is called.
        return new SimpleArrayMap<String, String>()
        {{
            put("Page", String.valueOf(_page));
            put("ResultsPerRetrieve", "100");
        }};
    }

    public void setPage(int page)
    {
        _page = page;
    }

    @Override
    public SimpleArrayMap<String, String> getLargeParameters()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "RetrievePastNotFinishedJobs";
    }

    public static class PastNotFinishedJobsResponse extends NetworkResponse
    {
        private List<Job> _resultJobs = new ArrayList<>();

        @Override
        public void parseHttpResponse(Response httpResponse)
        {
            try
            {
                JsonReader reader = new JsonReader(httpResponse.body().charStream());
                reader.beginObject();

                while (reader.hasNext())
                {
                    String name = reader.nextName();
                    if (name.equals("Success"))
                    {
                        // If the body has no "Success" key, this class never sets the flag on a
                        // successful parse.
                        setApiSuccess(reader.nextBoolean());
                    }
                    else if (name.equals("Data"))
                    {
                        reader.beginArray();

                        while (reader.hasNext())
                        {
                            Job job = new Job(true);

                            try
                            {
                                job.inflateFromReader(reader);
                                _resultJobs.add(job);
                            }
                            catch (Exception e)
                            {
                                // a job that fails to parse ends parsing of the response
                                e.printStackTrace();
                                throw new IOException(e);
                            }
                        }

                        reader.endArray();
                    }
                    else
                    {
                        // Unknown keys are skipped whole, including nested objects or arrays.
                        reader.skipValue();
                    }
                }

                reader.close();
            }
            catch (IOException e)
            {
                // Any read or job error ends up here and marks the response as failed. Jobs
                // already added before the failure stay in _resultJobs.
                e.printStackTrace();
                setApiSuccess(false);
            }
        }

        public Collection<Job> getJobs()
        {
            // Returns the internal list itself, so callers see and share the same instance.
            return _resultJobs;
        }
    }
}

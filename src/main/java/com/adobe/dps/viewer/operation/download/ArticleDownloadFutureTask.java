/*
 * Wraps an article download request's operation in a FutureTask so an executor can run it. The
 * callable resumes the operation, blocks until it completes, and returns that same operation as
 * the task's result. clone builds a fresh task for the same request, because a FutureTask runs
 * only once.
 */
package com.adobe.dps.viewer.operation.download;

import com.adobe.dps.viewer.operation.Operation;
import com.adobe.dps.viewer.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>>
implements Cloneable {

    public final ArticleDownloadRequest request;

    public static enum DownloadTaskType {
        ARTICLE
    }
    
    private ArticleDownloadFutureTask(ArticleDownloadRequest request,
            Callable<Operation<OperationProgress>> callable) {
        super(callable);
        this.request = request;
    }
    
    @Override
    public String toString() {
        return "[article:" 
                + request.article.getId() + ", " +
                "articleIndex:"+request.collectionElement.getChunkId()+"."+request.viewableIndex+", "+
                "type:"+request.type+"]";
    }
    
    public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request) {
        Callable<Operation<OperationProgress>> callable = new Callable<Operation<OperationProgress>>() {
            @Override
            public Operation<OperationProgress> call() throws Exception {
                try {
                    request.operation.resume();
                    request.operation.waitForCompletion();
                } catch (InterruptedException e) {
                    // The interrupt flag is set again before rethrowing, so code further up still
                    // sees the interruption.
                    Thread.currentThread().interrupt();
                    throw e;
                }
                return request.operation;
            }  
        };
      
        return new ArticleDownloadFutureTask(request,callable);
     }

    @Override
    public ArticleDownloadFutureTask clone() {
        // The new task shares this request and its operation by reference; only the FutureTask
        // wrapper is new.
        return create(request);
    }
}

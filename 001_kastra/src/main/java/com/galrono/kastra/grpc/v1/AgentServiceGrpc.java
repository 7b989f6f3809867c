/*
 * Defines the wiring for the gRPC service kastra.v1.AgentService with two calls: a unary Enroll
 * (EnrollRequest in, EnrollResponse out) and a bidirectional streaming Connect (AgentMessage
 * stream in, ServerMessage stream out). Each method descriptor is built lazily, once, and shared
 * by both sides. Client stubs use the descriptors to open calls on a Channel, while bindService
 * pairs them with MethodHandlers that route incoming calls by a numeric id into an AsyncService
 * implementation. The service and method descriptors are tied to the protobuf schema from
 * Agent.getDescriptor() by name, so "AgentService", "Enroll" and "Connect" must match the proto
 * declarations.
 */
package com.galrono.kastra.grpc.v1;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * <pre>
 * INFERRED. AgentIdentitaetInterceptor compares the literal "kastra.v1.AgentService/Enroll";
 * AgentGrpcService overrides enroll(req, StreamObserver) and connect(StreamObserver) -&gt; bidi stream.
 * </pre>
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class AgentServiceGrpc {

  /**
   * The class holds only static members and nested types, so it is never instantiated.
   */
  private AgentServiceGrpc() {}

  /**
   * Prefix of every full method name: generateFullMethodName joins it with "/" and the method
   * name, for example "kastra.v1.AgentService/Enroll", the path a server matches incoming calls
   * against.
   */
  public static final java.lang.String SERVICE_NAME = "kastra.v1.AgentService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.galrono.kastra.grpc.v1.EnrollRequest,
      com.galrono.kastra.grpc.v1.EnrollResponse> getEnrollMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Enroll",
      requestType = com.galrono.kastra.grpc.v1.EnrollRequest.class,
      responseType = com.galrono.kastra.grpc.v1.EnrollResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.galrono.kastra.grpc.v1.EnrollRequest,
      com.galrono.kastra.grpc.v1.EnrollResponse> getEnrollMethod() {
    // Reads the volatile field into a local first, so after initialization each call costs one
    // volatile read and returns a fully built descriptor.
    io.grpc.MethodDescriptor<com.galrono.kastra.grpc.v1.EnrollRequest, com.galrono.kastra.grpc.v1.EnrollResponse> getEnrollMethod;
    if ((getEnrollMethod = AgentServiceGrpc.getEnrollMethod) == null) {
      // Double-checked locking: the second null check under the class lock lets only one thread
      // build the descriptor when several arrive at once, and the volatile field publishes the
      // finished object to threads that skip the lock.
      synchronized (AgentServiceGrpc.class) {
        if ((getEnrollMethod = AgentServiceGrpc.getEnrollMethod) == null) {
          // The marshallers come from the default instances of the message types, so bytes on the
          // wire are parsed as EnrollRequest and EnrollResponse; the schema supplier lets
          // reflection look up the proto definition of Enroll.
          AgentServiceGrpc.getEnrollMethod = getEnrollMethod =
              io.grpc.MethodDescriptor.<com.galrono.kastra.grpc.v1.EnrollRequest, com.galrono.kastra.grpc.v1.EnrollResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "Enroll"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.galrono.kastra.grpc.v1.EnrollRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.galrono.kastra.grpc.v1.EnrollResponse.getDefaultInstance()))
              .setSchemaDescriptor(new AgentServiceMethodDescriptorSupplier("Enroll"))
              .build();
        }
      }
    }
    return getEnrollMethod;
  }

  /**
   * Lazy holder for the Connect descriptor, filled with the same locking pattern as the one for
   * Enroll.
   */
  private static volatile io.grpc.MethodDescriptor<com.galrono.kastra.grpc.v1.AgentMessage,
      com.galrono.kastra.grpc.v1.ServerMessage> getConnectMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "Connect",
      requestType = com.galrono.kastra.grpc.v1.AgentMessage.class,
      responseType = com.galrono.kastra.grpc.v1.ServerMessage.class,
      methodType = io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
  public static io.grpc.MethodDescriptor<com.galrono.kastra.grpc.v1.AgentMessage,
      com.galrono.kastra.grpc.v1.ServerMessage> getConnectMethod() {
    io.grpc.MethodDescriptor<com.galrono.kastra.grpc.v1.AgentMessage, com.galrono.kastra.grpc.v1.ServerMessage> getConnectMethod;
    if ((getConnectMethod = AgentServiceGrpc.getConnectMethod) == null) {
      synchronized (AgentServiceGrpc.class) {
        if ((getConnectMethod = AgentServiceGrpc.getConnectMethod) == null) {
          // BIDI_STREAMING here must agree with the asyncBidiStreamingCall registration in
          // bindService and with the stream-returning invoke overload in MethodHandlers.
          AgentServiceGrpc.getConnectMethod = getConnectMethod =
              io.grpc.MethodDescriptor.<com.galrono.kastra.grpc.v1.AgentMessage, com.galrono.kastra.grpc.v1.ServerMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.BIDI_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "Connect"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.galrono.kastra.grpc.v1.AgentMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.galrono.kastra.grpc.v1.ServerMessage.getDefaultInstance()))
              .setSchemaDescriptor(new AgentServiceMethodDescriptorSupplier("Connect"))
              .build();
        }
      }
    }
    return getConnectMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static AgentServiceStub newStub(io.grpc.Channel channel) {
    // Each factory method wraps the channel in a StubFactory so AbstractStub can create the stub
    // with default CallOptions; the build overrides in the stub classes later produce the copies
    // that option methods such as withDeadline return.
    io.grpc.stub.AbstractStub.StubFactory<AgentServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AgentServiceStub>() {
        @java.lang.Override
        public AgentServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AgentServiceStub(channel, callOptions);
        }
      };
    return AgentServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static AgentServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // Unlike the older blocking stub, this one also offers connect, and its enroll reports
    // failures as the checked StatusException.
    io.grpc.stub.AbstractStub.StubFactory<AgentServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AgentServiceBlockingV2Stub>() {
        @java.lang.Override
        public AgentServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AgentServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return AgentServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static AgentServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // This stub offers enroll only; it has no method for Connect.
    io.grpc.stub.AbstractStub.StubFactory<AgentServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AgentServiceBlockingStub>() {
        @java.lang.Override
        public AgentServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AgentServiceBlockingStub(channel, callOptions);
        }
      };
    return AgentServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static AgentServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Offers enroll only; the returned ListenableFuture completes with the response or fails with
    // the call's status.
    io.grpc.stub.AbstractStub.StubFactory<AgentServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AgentServiceFutureStub>() {
        @java.lang.Override
        public AgentServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AgentServiceFutureStub(channel, callOptions);
        }
      };
    return AgentServiceFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * INFERRED. AgentIdentitaetInterceptor compares the literal "kastra.v1.AgentService/Enroll";
   * AgentGrpcService overrides enroll(req, StreamObserver) and connect(StreamObserver) -&gt; bidi stream.
   * </pre>
   */
  public interface AsyncService {

    /**
     */
    default void enroll(com.galrono.kastra.grpc.v1.EnrollRequest request,
        io.grpc.stub.StreamObserver<com.galrono.kastra.grpc.v1.EnrollResponse> responseObserver) {
      // Answers the call with status UNIMPLEMENTED, so an implementation that does not override
      // enroll still has the method registered, but every Enroll call fails.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getEnrollMethod(), responseObserver);
    }

    /**
     */
    default io.grpc.stub.StreamObserver<com.galrono.kastra.grpc.v1.AgentMessage> connect(
        io.grpc.stub.StreamObserver<com.galrono.kastra.grpc.v1.ServerMessage> responseObserver) {
      // Closes the response stream with UNIMPLEMENTED and returns an observer that ignores
      // whatever the client sends afterwards.
      return io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall(getConnectMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service AgentService.
   * <pre>
   * INFERRED. AgentIdentitaetInterceptor compares the literal "kastra.v1.AgentService/Enroll";
   * AgentGrpcService overrides enroll(req, StreamObserver) and connect(StreamObserver) -&gt; bidi stream.
   * </pre>
   */
  public static abstract class AgentServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Final, so subclasses change behaviour only by overriding enroll and connect; the static
     * bindService(this) routes both calls to those overrides.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return AgentServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service AgentService.
   * <pre>
   * INFERRED. AgentIdentitaetInterceptor compares the literal "kastra.v1.AgentService/Enroll";
   * AgentGrpcService overrides enroll(req, StreamObserver) and connect(StreamObserver) -&gt; bidi stream.
   * </pre>
   */
  public static final class AgentServiceStub
      extends io.grpc.stub.AbstractAsyncStub<AgentServiceStub> {
    private AgentServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AgentServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AgentServiceStub(channel, callOptions);
    }

    /**
     */
    public void enroll(com.galrono.kastra.grpc.v1.EnrollRequest request,
        io.grpc.stub.StreamObserver<com.galrono.kastra.grpc.v1.EnrollResponse> responseObserver) {
      // Sends the single request and delivers the one response or the error to responseObserver,
      // using the stub's current CallOptions such as deadline and credentials.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getEnrollMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     */
    public io.grpc.stub.StreamObserver<com.galrono.kastra.grpc.v1.AgentMessage> connect(
        io.grpc.stub.StreamObserver<com.galrono.kastra.grpc.v1.ServerMessage> responseObserver) {
      // Returns the observer the caller writes AgentMessage values to, while ServerMessage values
      // arrive on responseObserver; the caller ends its side with onCompleted or onError.
      return io.grpc.stub.ClientCalls.asyncBidiStreamingCall(
          getChannel().newCall(getConnectMethod(), getCallOptions()), responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service AgentService.
   * <pre>
   * INFERRED. AgentIdentitaetInterceptor compares the literal "kastra.v1.AgentService/Enroll";
   * AgentGrpcService overrides enroll(req, StreamObserver) and connect(StreamObserver) -&gt; bidi stream.
   * </pre>
   */
  public static final class AgentServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<AgentServiceBlockingV2Stub> {
    private AgentServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AgentServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AgentServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     */
    public com.galrono.kastra.grpc.v1.EnrollResponse enroll(com.galrono.kastra.grpc.v1.EnrollRequest request) throws io.grpc.StatusException {
      // Blocks the calling thread until the response or an error status arrives.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getEnrollMethod(), getCallOptions(), request);
    }

    /**
     */
    @io.grpc.ExperimentalApi("https://github.com/grpc/grpc-java/issues/10918")
    public io.grpc.stub.BlockingClientCall<com.galrono.kastra.grpc.v1.AgentMessage, com.galrono.kastra.grpc.v1.ServerMessage>
        connect() {
      // Opens Connect and returns a handle whose read and write calls block the calling thread;
      // grpc-java marks this API as experimental.
      return io.grpc.stub.ClientCalls.blockingBidiStreamingCall(
          getChannel(), getConnectMethod(), getCallOptions());
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service AgentService.
   * <pre>
   * INFERRED. AgentIdentitaetInterceptor compares the literal "kastra.v1.AgentService/Enroll";
   * AgentGrpcService overrides enroll(req, StreamObserver) and connect(StreamObserver) -&gt; bidi stream.
   * </pre>
   */
  public static final class AgentServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<AgentServiceBlockingStub> {
    private AgentServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AgentServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AgentServiceBlockingStub(channel, callOptions);
    }

    /**
     */
    public com.galrono.kastra.grpc.v1.EnrollResponse enroll(com.galrono.kastra.grpc.v1.EnrollRequest request) {
      // Blocks until the response arrives; a failed call surfaces as the unchecked
      // StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getEnrollMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service AgentService.
   * <pre>
   * INFERRED. AgentIdentitaetInterceptor compares the literal "kastra.v1.AgentService/Enroll";
   * AgentGrpcService overrides enroll(req, StreamObserver) and connect(StreamObserver) -&gt; bidi stream.
   * </pre>
   */
  public static final class AgentServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<AgentServiceFutureStub> {
    private AgentServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected AgentServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AgentServiceFutureStub(channel, callOptions);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<com.galrono.kastra.grpc.v1.EnrollResponse> enroll(
        com.galrono.kastra.grpc.v1.EnrollRequest request) {
      // Returns at once; the call runs in the background and completes the future.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getEnrollMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids select the branch in MethodHandlers.invoke, and each must be registered in
   * bindService with its matching descriptor and call shape: 0 goes with getEnrollMethod and
   * asyncUnaryCall, 1 with getConnectMethod and asyncBidiStreamingCall.
   */
  private static final int METHODID_ENROLL = 0;
  private static final int METHODID_CONNECT = 1;

  /**
   * One handler class covers every call shape by implementing all four ServerCalls interfaces;
   * which invoke overload gRPC calls depends on the wrapper chosen in bindService, the
   * two-argument one for unary calls and the one-argument one for bidirectional streams.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Only the Enroll registration reaches this overload, because it alone is wrapped with
      // asyncUnaryCall; any other id means ids and registrations are out of step, hence the
      // AssertionError.
      switch (methodId) {
        case METHODID_ENROLL:
          // The unchecked casts hold because, for id 0, the descriptor's marshallers produce
          // exactly EnrollRequest and accept EnrollResponse.
          serviceImpl.enroll((com.galrono.kastra.grpc.v1.EnrollRequest) request,
              (io.grpc.stub.StreamObserver<com.galrono.kastra.grpc.v1.EnrollResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Only the Connect registration reaches this overload; gRPC feeds each incoming AgentMessage
      // into the observer the service returns.
      switch (methodId) {
        case METHODID_CONNECT:
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.connect(
              (io.grpc.stub.StreamObserver<com.galrono.kastra.grpc.v1.ServerMessage>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server-side definition by pairing each descriptor with a handler that holds the
   * service instance and the method id; both methods are registered every time, and any not
   * overridden answers UNIMPLEMENTED through the AsyncService defaults.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getEnrollMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.galrono.kastra.grpc.v1.EnrollRequest,
              com.galrono.kastra.grpc.v1.EnrollResponse>(
                service, METHODID_ENROLL)))
        .addMethod(
          getConnectMethod(),
          io.grpc.stub.ServerCalls.asyncBidiStreamingCall(
            new MethodHandlers<
              com.galrono.kastra.grpc.v1.AgentMessage,
              com.galrono.kastra.grpc.v1.ServerMessage>(
                service, METHODID_CONNECT)))
        .build();
  }

  /**
   * Links the gRPC descriptors to the protobuf schema: the file descriptor comes from
   * Agent.getDescriptor() and the service is looked up in it by name.
   */
  private static abstract class AgentServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    AgentServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return com.galrono.kastra.grpc.v1.Agent.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName returns null when the file declares no service of that name, so this
      // string must match the proto.
      return getFileDescriptor().findServiceByName("AgentService");
    }
  }

  /**
   * File-level supplier attached to the service descriptor as a whole; it adds nothing to the
   * shared base.
   */
  private static final class AgentServiceFileDescriptorSupplier
      extends AgentServiceBaseDescriptorSupplier {
    AgentServiceFileDescriptorSupplier() {}
  }

  /**
   * Per-method supplier that keeps only the method name and resolves the proto method descriptor
   * on demand.
   */
  private static final class AgentServiceMethodDescriptorSupplier
      extends AgentServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    private final java.lang.String methodName;

    AgentServiceMethodDescriptorSupplier(java.lang.String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looked up on every call; the names passed from getEnrollMethod and getConnectMethod must
      // match the proto, since findMethodByName returns null for an unknown name.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Shared, lazily built descriptor listing both methods under SERVICE_NAME; bindService starts
   * from it.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked locking as the method getters; calling getEnrollMethod and
   * getConnectMethod while holding the lock is fine, because they synchronize on the same class
   * monitor, which Java lets the holding thread enter again.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (AgentServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new AgentServiceFileDescriptorSupplier())
              .addMethod(getEnrollMethod())
              .addMethod(getConnectMethod())
              .build();
        }
      }
    }
    return result;
  }
}

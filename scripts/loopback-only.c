/* LD_PRELOAD shim used by start-globus.sh: globus-gatekeeper and globus-job-manager have no option for
 * the address they listen on, so a bind() to the wildcard address binds to loopback (127.0.0.1) instead. */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <dlfcn.h>
#include <string.h>
#include <sys/socket.h>

int bind(int fd, const struct sockaddr *sa, socklen_t len) {
  int (*real)(int, const struct sockaddr *, socklen_t) = dlsym(RTLD_NEXT, "bind");
  struct sockaddr_in in4;
  struct sockaddr_in6 in6;
  if (sa->sa_family == AF_INET && len >= sizeof in4 && ((const struct sockaddr_in *) sa)->sin_addr.s_addr == htonl(INADDR_ANY)) {
    memcpy(&in4, sa, sizeof in4);
    in4.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    return real(fd, (struct sockaddr *) &in4, sizeof in4);
  }
  if (sa->sa_family == AF_INET6 && len >= sizeof in6 && !memcmp(&((const struct sockaddr_in6 *) sa)->sin6_addr, &in6addr_any, sizeof in6addr_any)) {
    memcpy(&in6, sa, sizeof in6);
    inet_pton(AF_INET6, "::ffff:127.0.0.1", &in6.sin6_addr);
    return real(fd, (struct sockaddr *) &in6, sizeof in6);
  }
  return real(fd, sa, len);
}
